-- Test input: the table of the test bill form.
create table t_ut_test_bill (FID varchar(36) primary key, FNUMBER varchar(100), FNAME varchar(200), FSTATUS varchar(50), FREMARK varchar(200));
