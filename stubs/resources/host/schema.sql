-- Stand-in for the platform: the host's tables that the module reads.
create table t_meta_bizapp (FID varchar(36) primary key, FNUMBER varchar(100), FBIZCLOUDID varchar(36));
create table t_meta_bizapp_l (FPKID varchar(36) primary key, FID varchar(36), FLOCALEID varchar(10), FNAME varchar(200));
create table t_meta_bizunit (FID varchar(36) primary key, FNUMBER varchar(100), FNAME varchar(200), FBIZAPPID varchar(36), FPARENTID varchar(36));
create table t_meta_formdesign (FID varchar(36) primary key, FNUMBER varchar(100), FBIZAPPID varchar(36), FMODELTYPE varchar(50), FISTEMPLATE char(1) default '0', FDATA varchar);
create table t_meta_formdesign_l (FPKID varchar(36) primary key, FID varchar(36), FLOCALEID varchar(10), FNAME varchar(200));
create table t_meta_bizunitrelform (FID varchar(36), FFORMID varchar(36), FBIZAPPID varchar(36), FBIZUNITID varchar(36));
create table t_meta_entitydesign (FNUMBER varchar(100), FSUBSYSID varchar(36));
create table t_meta_pluginscript (FID varchar(36) primary key, FSCRIPTCONTEXT_TAG varchar);
create table t_sec_user (FID varchar(36) primary key, FNUMBER varchar(100), FNAME varchar(200));
create table t_open_thirdapps (FID bigint primary key, FNUMBER varchar(100), FSYSPWD varchar(200), FSTATUS varchar(10), FENABLE char(1));
-- The host's third-party app of the unit-test tools.
insert into t_open_thirdapps (FID, FNUMBER, FSYSPWD, FSTATUS, FENABLE) values (440252179639454720, 'unittest', ' ', 'A', '0');
create table t_meta_bizcloud (FID varchar(36) primary key, FNUMBER varchar(100));
create table t_meta_bizcloud_l (FPKID varchar(36) primary key, FID varchar(36), FLOCALEID varchar(10), FNAME varchar(200));
