// Stand-in for the platform: the editor of a reference (base data) field.
package kd.bos.form.field;

public class BasedataEdit extends FieldEdit {
}
