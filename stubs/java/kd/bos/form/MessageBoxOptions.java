// Stand-in for the platform: the buttons of a message box.
package kd.bos.form;

public enum MessageBoxOptions {
	OK, OKCancel, YesNo, YesNoCancel
}
