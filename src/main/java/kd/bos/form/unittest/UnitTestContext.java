package kd.bos.form.unittest;

//作为测试方法执行的上下文
public class UnitTestContext {
	
	
}
