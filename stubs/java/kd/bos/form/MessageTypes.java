// Stand-in for the platform: kinds of messages.
package kd.bos.form;

public enum MessageTypes {
	Default, Commit, Save
}
