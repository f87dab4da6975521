// Stand-in for the platform: a lifecycle service the host starts at its boot.
package kd.bos.framework.lifecycle;

public interface Service {
	String getName();

	void start();

	void stop();

	boolean isStarted();
}
