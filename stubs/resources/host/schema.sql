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
