// Stand-in for the platform: the runtime of an opened form. Opening creates the view from the
// form's metadata file ("form": kind, plug-ins in order, controls with their operations and
// starting visibility, the rows a new entry starts with), its model on the
// form's entity type and its plug-ins (initialize, registerListener); loadData creates or loads
// the data and binds it (afterCreateNewData, beforeBindData, afterBindData). The public methods
// without a platform counterpart (click, itemClick, upload, hyperLinkClick, answerConfirm,
// release) are the host calls that stand for a user's acts. What the view shows (messages,
// notifications, opened forms, downloads) is recorded, printed, and kept as client actions for
// the form service.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;
import kd.bos.service.ServiceFactory;
import kd.bos.upload.UploadOption;

public class FormView implements IFormView, IFormController {
	protected final FormShowParameter parameter;
	protected final JSONObject form;
	protected final FormView parent;
	protected final AbstractFormDataModel model;
	protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
	private final Map<String, Control> controls = new HashMap<>();
	private final Map<String, Boolean> visible = new HashMap<>();
	private final Map<String, Boolean> enabled = new HashMap<>();
	private final List<Map<String, Object>> actions = new ArrayList<>();
	private final List<String> messages = new ArrayList<>();
	private Object returnData;
	private boolean loaded;
	private boolean closed;
	private ConfirmCallBackListener pendingConfirm;
	private String pendingUpload;

	protected FormView(FormShowParameter parameter, JSONObject meta, String entityName, FormView parent) {
		this.parameter = parameter;
		this.form = meta.getJSONObject("form");
		this.parent = parent;
		this.model = new AbstractFormDataModel(EntityMetadataCache.getDataEntityType(entityName));
	}

	/** Opens a form (not yet loaded): an unknown form id throws. */
	public static FormView open(FormShowParameter parameter, FormView parent) {
		JSONObject meta = EntityMetadataCache.findMetadata(parameter.getFormId());
		if (meta == null || !meta.containsKey("form")) {
			throw new KDException(BosErrorCode.systemError, "form not found: " + parameter.getFormId());
		}
		String kind = meta.getJSONObject("form").getString("kind");
		FormView view;
		if ("list".equals(kind) || "treelist".equals(kind)) {
			view = new ListView(parameter, meta, parent);
		} else if ("bill".equals(kind)) {
			view = new BillView(parameter, meta, parent);
		} else {
			view = new FormView(parameter, meta, parameter.getFormId(), parent);
		}
		if (parent != null) {
			parameter.setParentPageId(parent.getPageId());
		}
		SessionManager.getCurrent().addView(view.getPageId(), view);
		view.createPlugins();
		return view;
	}

	private void createPlugins() {
		JSONArray classes = form.getJSONArray("plugins");
		for (int i = 0; classes != null && i < classes.size(); i++) {
			AbstractFormPlugin plugin = (AbstractFormPlugin) ServiceFactory.newInstance(classes.getString(i));
			plugin.setView(this);
			plugins.add(plugin);
			model.addDataModelChangeListener(plugin);
		}
		for (AbstractFormPlugin plugin : plugins) {
			plugin.initialize();
		}
		for (AbstractFormPlugin plugin : plugins) {
			plugin.registerListener(new EventObject(this));
		}
	}

	/** Creates or loads the data and binds it; a loaded view stays as it is. */
	public void loadData() {
		if (loaded) {
			return;
		}
		loaded = true;
		Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
		if (pk != null) {
			model.setDataEntity(ORM.reference(model.getDataEntityType().getName(), pk));
		} else {
			JSONObject rows = form.getJSONObject("entryRows");
			for (String entry : rows == null ? new java.util.HashSet<String>() : rows.keySet()) {
				model.batchCreateNewEntryRow(entry, rows.getIntValue(entry));
			}
			for (AbstractFormPlugin plugin : plugins) {
				plugin.afterCreateNewData(new EventObject(this));
			}
		}
		bindData();
	}

	protected void bindData() {
		for (AbstractFormPlugin plugin : plugins) {
			plugin.beforeBindData(new EventObject(this));
		}
		for (AbstractFormPlugin plugin : plugins) {
			plugin.afterBindData(new EventObject(this));
		}
	}

	public List<AbstractFormPlugin> getPlugins() {
		return plugins;
	}

	@Override
	public String getPageId() {
		return parameter.getPageId();
	}

	@Override
	public String getFormId() {
		return parameter.getFormId();
	}

	@Override
	public FormShowParameter getFormShowParameter() {
		return parameter;
	}

	@Override
	public IFormView getParentView() {
		return parent;
	}

	@Override
	public IDataModel getModel() {
		return model;
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T extends Control> T getControl(String key) {
		Control control = controls.get(key);
		if (control == null) {
			control = createControl(key);
			if (control == null) {
				return null;
			}
			control.setKey(key);
			control.setView(this);
			controls.put(key, control);
		}
		return (T) control;
	}

	protected Control createControl(String key) {
		JSONObject spec = controlSpec(key);
		String type = spec == null ? null : spec.getString("type");
		if (type == null) {
			if (model.getDataEntityType().getEntries().containsKey(key)) {
				type = "entrygrid";
			} else {
				DynamicProperty property = model.getProperty(key);
				if (property == null) {
					return null;
				}
				type = DynamicProperty.REF.equals(property.getType()) ? "basedata"
						: DynamicProperty.TEXT.equals(property.getType()) ? "text" : "field";
			}
		}
		switch (type) {
		case "button":
			return new Button();
		case "toolbar":
			return new Toolbar();
		case "entrygrid":
			return new EntryGrid();
		case "treeview":
			return new TreeView();
		case "billlist":
			return new BillList();
		case "label":
			return new Label();
		case "search":
			return new Search();
		case "basedata":
			return new BasedataEdit();
		case "combo":
			return new ComboEdit();
		case "text":
			return new TextEdit();
		case "field":
			return new FieldEdit();
		default:
			return new Control();
		}
	}

	@Override
	public <T> T getService(Class<T> type) {
		if (type == IClientViewProxy.class) {
			return type.cast((IClientViewProxy) (action, param) -> addAction(action, param));
		}
		return type.cast(this);
	}

	protected void addAction(String action, Object param) {
		Map<String, Object> act = new HashMap<>();
		act.put("a", action);
		List<Object> p = new ArrayList<>();
		p.add(param);
		act.put("p", p);
		actions.add(act);
	}

	/** The client actions recorded since the last call, which are then cleared. */
	public List<Map<String, Object>> takeActions() {
		List<Map<String, Object>> taken = new ArrayList<>(actions);
		actions.clear();
		return taken;
	}

	/** Everything the view showed to the user, in order ("kind: text"). */
	public List<String> getMessages() {
		return messages;
	}

	private void record(String kind, String text) {
		messages.add(kind + ": " + text);
		System.out.println("[" + getFormId() + "] " + kind + ": " + text);
	}

	@Override
	public void showForm(FormShowParameter childParameter) {
		FormView child = open(childParameter, this);
		Map<String, Object> p = new HashMap<>();
		p.put("formId", childParameter.getFormId());
		p.put("pageId", child.getPageId());
		p.put("parentPageId", getPageId());
		addAction("showForm", p);
		record("form", childParameter.getFormId() + " " + child.getPageId());
		child.loadData();
	}

	/** The open child form of that form id shown last by this view, or null. */
	public FormView getChild(String formId) {
		for (int i = messages.size() - 1; i >= 0; i--) {
			if (messages.get(i).startsWith("form: " + formId + " ")) {
				FormView child = (FormView) SessionManager.getCurrent().getView(messages.get(i).substring(messages.get(i).lastIndexOf(' ') + 1));
				if (child != null) {
					return child;
				}
			}
		}
		return null;
	}

	public Object getReturnData() {
		return returnData;
	}

	@Override
	public void returnDataToParent(Object data) {
		this.returnData = data;
	}

	public boolean isClosed() {
		return closed;
	}

	@Override
	public void close() {
		BeforeClosedEvent before = new BeforeClosedEvent(this);
		for (AbstractFormPlugin plugin : plugins) {
			plugin.beforeClosed(before);
		}
		if (before.isCancel()) {
			return;
		}
		addAction("close", new HashMap<>());
		if (parent != null && parameter.getCloseCallBack() != null) {
			parent.fireClosedCallBack(parameter.getCloseCallBack().getPlugin(), parameter.getCloseCallBack().getActionId(), returnData);
		}
		release();
	}

	protected void fireClosedCallBack(Object plugin, String actionId, Object data) {
		ClosedCallBackEvent event = new ClosedCallBackEvent(this, actionId, data);
		for (AbstractFormPlugin candidate : plugins) {
			if (candidate == plugin || candidate.getClass().getName().equals(plugin)) {
				candidate.closedCallBack(event);
			}
		}
	}

	/** Drops the page without asking its plug-ins. */
	public void release() {
		closed = true;
		SessionManager.getCurrent().removeView(getPageId());
	}

	@Override
	public void destory() {
		release();
	}

	@Override
	public void showMessage(String message) {
		record("message", message);
		Map<String, Object> p = new HashMap<>();
		p.put("msg", message);
		addAction("showMessage", p);
	}

	@Override
	public void showMessage(String message, String detail, MessageTypes type) {
		showMessage(message + (detail == null ? "" : " " + detail));
	}

	@Override
	public void showErrMessage(String errorTitle, String errorInfo) {
		record("error", errorTitle + " " + errorInfo);
		Map<String, Object> p = new HashMap<>();
		p.put("errorTitle", errorTitle);
		p.put("errorInfo", errorInfo);
		addAction("showErrMsg", p);
	}

	private void notification(int type, String kind, String message) {
		record(kind, message);
		Map<String, Object> p = new HashMap<>();
		p.put("type", type);
		p.put("content", message);
		addAction("ShowNotificationMsg", p);
	}

	@Override
	public void showSuccessNotification(String message) {
		notification(0, "success", message);
	}

	@Override
	public void showTipNotification(String message) {
		notification(1, "tip", message);
	}

	@Override
	public void showErrorNotification(String message) {
		notification(2, "error", message);
	}

	@Override
	public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
		record("confirm", message);
		pendingConfirm = listener;
		Map<String, Object> p = new HashMap<>();
		p.put("msg", message);
		p.put("callBackId", listener.getCallBackId());
		addAction("showConfirm", p);
	}

	/** The user answers the open confirm. */
	public void answerConfirm(MessageBoxResult result) {
		ConfirmCallBackListener listener = pendingConfirm;
		pendingConfirm = null;
		MessageBoxClosedEvent event = new MessageBoxClosedEvent(this, listener.getCallBackId(), result);
		for (AbstractFormPlugin plugin : plugins) {
			if (listener.getPlugin() == null || listener.getPlugin() == plugin) {
				plugin.confirmCallBack(event);
			}
		}
	}

	@Override
	public void showUpload(UploadOption option, String controlKey) {
		// This stub only records the request and remembers the control for upload(); it queues no
		// client action, unlike the platform, where the upload dialog opens on the client.
		record("upload", controlKey + " " + option.getSuffix());
		pendingUpload = controlKey;
	}

	/** The user uploads files (maps with "url" and "name") in the open upload dialog. */
	public void upload(Object... urls) {
		Button button = getControl(pendingUpload);
		pendingUpload = null;
		for (UploadListener listener : new ArrayList<>(button.getUploadListeners())) {
			listener.upload(new UploadEvent(button, urls));
		}
	}

	@Override
	public void setVisible(Boolean visible, String... keys) {
		// Visibility is only kept here for isVisible and no client action is queued, unlike the
		// platform, where the change is sent to the client.
		for (String key : keys) {
			this.visible.put(key, visible);
		}
	}

	/** Shown unless hidden by the plug-ins or, until they set it, by the control's metadata ("visible": false). */
	public boolean isVisible(String key) {
		JSONObject spec = controlSpec(key);
		return visible.getOrDefault(key, spec == null || !Boolean.FALSE.equals(spec.getBoolean("visible")));
	}

	/** The control's entry in the form's metadata, or null. */
	private JSONObject controlSpec(String key) {
		JSONObject specs = form.getJSONObject("controls");
		return specs == null ? null : specs.getJSONObject(key);
	}

	@Override
	public void setEnable(Boolean enable, String... keys) {
		// As with setVisible, the flag is only kept here for isEnable and no client action is
		// queued, unlike the platform, where the change reaches the client.
		for (String key : keys) {
			enabled.put(key, enable);
		}
	}

	public boolean isEnable(String key) {
		return enabled.getOrDefault(key, Boolean.TRUE);
	}

	@Override
	public void updateView() {
		addAction("updateView", new HashMap<>());
	}

	@Override
	public void updateView(String key) {
		Control control = getControl(key);
		if (control instanceof BillList) {
			((BillList) control).refresh();
		}
		Map<String, Object> p = new HashMap<>();
		p.put("key", key);
		addAction("updateView", p);
	}

	@Override
	public void sendFormAction(IFormView view) {
		actions.addAll(((FormView) view).takeActions());
	}

	@Override
	public void openUrl(String url) {
		// In this stub openUrl only records the address and queues no client action, unlike the
		// platform, where the page on the client is told to open it.
		record("url", url);
	}

	@Override
	public void download(String url) {
		// As with openUrl, download here only records the address and queues no client action,
		// unlike the platform, where the client is told to fetch the file.
		record("download", url);
	}

	/** The user clicks a control: its click listeners hear it, then its bound operation runs. */
	public void click(String key) {
		Control control = getControl(key);
		BeforeClickEvent before = new BeforeClickEvent(control);
		for (ClickListener listener : new ArrayList<>(control.getClickListeners())) {
			listener.beforeClick(before);
			if (before.isCancel()) {
				return;
			}
		}
		for (ClickListener listener : new ArrayList<>(control.getClickListeners())) {
			listener.click(new EventObject(control));
		}
		JSONObject spec = controlSpec(key);
		if (spec != null && spec.containsKey("operation")) {
			invokeOperation(spec.getString("operation"));
		}
	}

	/** The user clicks an item of a toolbar: its listeners hear it, then its bound operation runs. */
	public void itemClick(String toolbarKey, String itemKey) {
		Toolbar toolbar = getControl(toolbarKey);
		for (ItemClickListener listener : new ArrayList<>(toolbar.getItemClickListeners())) {
			listener.itemClick(new ItemClickEvent(toolbar, itemKey));
		}
		JSONObject items = form.getJSONObject("controls").getJSONObject(toolbarKey).getJSONObject("items");
		if (items != null && items.containsKey(itemKey)) {
			invokeOperation(items.getString(itemKey));
		}
	}

	/** The user clicks the hyperlink of a field in an entry row. */
	public void hyperLinkClick(String entryKey, String fieldName, int row) {
		EntryGrid grid = getControl(entryKey);
		for (HyperLinkClickListener listener : new ArrayList<>(grid.getHyperListeners())) {
			listener.hyperLinkClick(new HyperLinkClickEvent(grid, fieldName, row));
		}
	}

	/** Runs an operation of the form (its type from the metadata): before, the work, after. */
	public OperationResult invokeOperation(String operateKey) {
		JSONObject operations = form.getJSONObject("operations");
		String type = operations != null && operations.containsKey(operateKey) ? operations.getString(operateKey) : operateKey;
		FormOperate operate = new FormOperate(operateKey, type);
		BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
		for (AbstractFormPlugin plugin : plugins) {
			plugin.beforeDoOperation(before);
		}
		OperationResult result = new OperationResult();
		if (before.isCancel()) {
			result.addError(before.getCancelMessage() == null ? "cancelled" : before.getCancelMessage());
			return result;
		}
		doOperation(type, result);
		AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
		for (AbstractFormPlugin plugin : plugins) {
			plugin.afterDoOperation(after);
		}
		return result;
	}

	protected void doOperation(String type, OperationResult result) {
		if ("save".equals(type)) {
			result.getSuccessPkIds().add(ORM.save(new DynamicObject[] {model.getDataEntity()})[0]);
			model.setDataChanged(false);
			record("success", "saved");
		}
	}

	/** A list of bills of the form whose id is the list's billFormId. */
	protected static String billFormIdOf(FormShowParameter parameter, JSONObject meta) {
		if (parameter instanceof ListShowParameter && ((ListShowParameter) parameter).getBillFormId() != null) {
			return ((ListShowParameter) parameter).getBillFormId();
		}
		return meta.getJSONObject("form").getString("billFormId");
	}
}
