-- The unit-test module's tables.
create table t_bas_unittestdetail (FID varchar(36) primary key, FNUMBER varchar(200), FBIZAPPID varchar(36), FBIZUNITID varchar(36),
  FOBJECT varchar(100), FPARAM varchar, FTESTPLUGIN varchar, FRELEASETYPE char(1) default '0', FLEVEL varchar(20), FDEVICETYPE varchar(20),
  FRESPONSERS varchar(500), FRESPONSERID varchar(36), FTYPE varchar(10), FFORMLIST varchar(100), FQUERYLISTNUMBER varchar(100),
  FFRAMECHOSE varchar(10), FJMXLOCATION varchar(500), FIMPORTDATASOURCE varchar(500), FDATASOURCECONTENT varchar,
  FDETAILFUNCID varchar(36), FOBJECTID varchar(100), FSUBSYSTEMID varchar(36), FPLUGINTYPE varchar(10));
create table t_bas_unittestdetail_l (FPKID varchar(36) primary key, FID varchar(36), FLOCALEID varchar(10), FNAME varchar(200));
create table t_bas_unittestdetail_a (FID varchar(36) primary key, FJMXCONTEXT varchar, FPREPAREINDEX varchar(10));
create table t_bas_unittestdetail_tag (FPKID varchar(36) primary key, FID varchar(36), FBASEDATAID varchar(36));
create table t_bas_unittestresult (FID varchar(36) primary key, FDATETIME timestamp, FTESTNUMBER int, FRESULTTYPE char(1),
  FRETURNMSG varchar(500), FCASEID varchar(36), FSUBSYSID varchar(36));
create table t_bas_unitestresultdetail (FENTRYID varchar(36) primary key, FID varchar(36), FSEQ int, FSTARTDATETIME timestamp,
  FENDDATETIME timestamp, FTESTRESULT varchar, FCONSUME bigint, FRETURN char(1), FFUNCDESCRIPT varchar(200), FFUNCNAME varchar(200));
create table t_bas_unittesthttpdatasets (FCASENUMBER varchar(200), FEXCELNAME varchar(200), FGROUPCASENAME varchar(500), FDATA varchar);
create table t_ut_app_set (FID bigint primary key, FAPPID varchar(36), FRESPONSER varchar(500), FSVNPATH varchar(500), FGITURL varchar(500),
  FGITBRANCH varchar(200), FGITROOTPATH varchar(500), FGITREPOSITORY varchar(500), FGITUSERNAME varchar(200));
create table t_ut_report_form_white_list (FID bigint primary key, FNUMBER varchar(100), FAPPID varchar(36));
create table t_ut_group_type (FID varchar(36) primary key);
create table t_ut_group_type_l (FPKID varchar(36) primary key, FID varchar(36), FLOCALEID varchar(10), FNAME varchar(200));
create table t_ut_group_type_case (FID varchar(36), FKCASEID varchar(36), FSORT int);
create table t_ut_app_tag_l (FPKID varchar(36) primary key, FID varchar(36), FLOCALEID varchar(10), FNAME varchar(200));
