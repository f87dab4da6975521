/*
 * Plain bean pairing a timer name with its delay, which is stored as text.
 */
package kd.bos.form.unittest;

public class ConstantTimer {

	private String name;
	private String delaytime;
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getDelaytime() {
		return delaytime;
	}
	public void setDelaytime(String delaytime) {
		this.delaytime = delaytime;
	}
	
}
