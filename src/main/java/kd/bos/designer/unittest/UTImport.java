/*
 * Declares a form plugin that registers as an upload listener but overrides none of its methods.
 */
package kd.bos.designer.unittest;

import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;

public class UTImport extends AbstractFormPlugin implements UploadListener {
}
