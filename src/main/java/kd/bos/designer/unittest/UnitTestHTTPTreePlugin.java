/*
 * Loads a JMeter-style test plan from the form's custom parameters and shows it as a five-level
 * tree: root, group, case, HTTP sampler, and assertion or regex nodes. Each node's id is its type
 * prefix plus "_" and a UUID, and its data is the JSON of the matching bean. The whole tree is
 * kept as JSON in the page cache under "root", and the clicked node's id is stored under
 * CURRENT_NODE_ID. Clicks and edits in the right-hand panel deserialize the root, change one node
 * and write the root back. Saving walks the cached tree, leaves out nodes whose text carries the
 * disabled marker, and writes the URL-encoded JSON back into the detail table by pkID.
 */
package kd.bos.designer.unittest;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.sql.Types;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.unittest.AssertController;
import kd.bos.form.unittest.ExcelDataObject;
import kd.bos.form.unittest.JMXForAnalysis;
import kd.bos.form.unittest.JmeterSrcForResponseAssertion;
import kd.bos.form.unittest.RegularController;
import kd.bos.form.unittest.UnitTestCase;
import kd.bos.form.unittest.UnitTestGroup;
import kd.bos.form.unittest.UnitTestHttpProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.unittest.UnitTestService;
import kd.bos.mvc.cache.PageCache;
import kd.bos.service.ServiceFactory;
import kd.bos.upload.UploadOption;

/**
 * http-jmeter结果展示插件
 */
public class UnitTestHTTPTreePlugin extends AbstractFormPlugin
        implements TreeNodeClickListener, UploadListener, IDataModelChangeListener {

    /**
     * Control and entry keys of the form. The node-type strings must match the id prefixes that
     * beforeBindData builds, because rightShow, disable and saveData take the text before the
     * first "_" of a node id and compare it with these strings.
     */
    private static final String TREE_VIEW = "treeview";
    private static final String IMPORT_DATA_SOURCE = "importdatasource";
    private static final String HTTP_PROXY_NODE = "httpProxyNode";
    private static final String ASSERT_CONTROLLER = "assertController";
    private static final String REGULAR_CONTROLLER = "regularController";
    private static final String UNIT_TEST_HTTP_TREE_PLUGIN_0 = "UnitTestHTTPTreePlugin_0";
    /**
     * Cache key that holds the id of the node the user last focused. It is set when the tree is
     * built and on every tree click, and disable, enable and propertyChanged read it back.
     */
    private static final String CURRENT_NODE_ID = "currentNodeId";
    private static final String MESSAGE = "message";
    private static final String GROUP_NAME = "groupname";
    private static final String CASE_NAME = "casename";
    private static final String METHOD = "method";
    private static final String PARAMS_ENTRY_ENTITY = "paramsentryentity";
    private static final String DATA_SROUCE_ENTRY = "datasrouceentry";
    private static final String REGULAR_ENTRY_ENTITY = "regularentryentity";
    private static final String ASSERT_ENTRY_ENTITY = "assertentryentity";
    private static final String ASSERTION_TEST_TYPE = "assertion_test_type";
    private static final String ASSERT_FIELD = "assertfield";
    private static final String TEXT_FIELD = "textfield";

    /**
     * Created on first use by getUnitTestService and reused for the rest of the plugin's life.
     */
    private UnitTestService unitTestService;

    private static final String KEY_ENTRY_TEST_RESULT = "entryresult";
    /**
     * Created on first use by getCache from the view's page id. It is kept separate from the
     * inherited getPageCache() that stores the tree.
     */
    private IPageCache pageCache;

    private static final Log log = LogFactory.getLog(UnitTestHTTPTreePlugin.class);

    @Override
    public void initialize() {
        super.initialize();
    }


    private void init() {
        showRootDetail();
    }

    /**
     * A non-blank pkID custom parameter means the test record already exists in the database.
     * Trial runs, imports and saves all require it, because saveData(String) updates the row by
     * that id.
     */
    private boolean isSave() {
        String pkId = (String) this.getView().getFormShowParameter().getCustomParam("pkID");
        if (StringUtils.isBlank(pkId)) {
            return false;
        }
        return true;
    }

    /**
     * Wires the trial-run button, the data-source upload button, tree clicks, the
     * save/enable/disable buttons and model property changes to this plugin, so that click,
     * upload, treeNodeClick and propertyChanged are called.
     */
    @Override
    public void registerListener(EventObject e) {
        TreeView treeView = (TreeView) this.getControl(TREE_VIEW);
        this.addClickListeners(new String[]{"buttonap"});
        Button btn = (Button) this.getControl(IMPORT_DATA_SOURCE);
        btn.addUploadListener(this);
        treeView.addTreeNodeClickListener(this);
        this.addClickListeners(new String[]{"datasave", "enable", "disable"});
        this.getModel().addDataModelChangeListener(this);
    }

    // 禁用指定的节点及以下叶子
    private void disable() {
        // Only the focused node's own text gets the disabled marker; its children are not touched.
        // They drop out at save time because saveData skips a whole sampler whose text is marked,
        // and skips single assertion or regex nodes that are marked.
        String currentNodeId = this.getCurrentNodeId();
        TreeNode root = this.getRoot();
        if (root == null) {
            throw new KDException(BosErrorCode.systemError);
        }
        // Looks up the focused node by id in a freshly deserialized copy of the root. Any change
        // made to this copy must be written back with updateRootNode, or it is lost.
        TreeNode currentNode = root.getTreeNode(currentNodeId, 20);
        // Takes the type prefix of the id; for example "assertController_3f2a..." gives
        // "assertController". The UUID part has no underscores, so index 0 is always the prefix.
        String type = currentNodeId.split("_")[0];

        // Only sampler, assertion and regex nodes can be disabled. A click on root, group or case
        // nodes changes nothing.
        if (HTTP_PROXY_NODE.equals(type) || ASSERT_CONTROLLER.equals(type)
                || REGULAR_CONTROLLER.equals(type)) {
            // Puts the marker in front of the text, so "Login" becomes "(禁)Login". enable depends
            // on the marker being at the start, and isDisable depends on it being somewhere in the
            // text.
            currentNode.setText(ResManager.loadKDString("(禁)", UNIT_TEST_HTTP_TREE_PLUGIN_0, "bos-unittest",
                    new Object[0]) + currentNode.getText());
            // 单个节点更新
            this.getTreeView().updateNode(currentNode);
            // 更新根节点
            this.updateRootNode(root);
        }
    }

    // 启用指定的节点及以下叶子
    private void enable() {
        // 当前激活的节点的唯一id
        String currentNodeId = this.getCurrentNodeId();
        TreeNode root = this.getRoot();
        if (root == null) {
            throw new KDException(BosErrorCode.systemError);
        }
        TreeNode currentNode = root.getTreeNode(currentNodeId, 20);

        // Re-enables only a node whose text contains the marker. A node that is not marked is left
        // unchanged and is not written back to the cache.
        if (currentNode.getText().contains(ResManager.loadKDString("(禁)", UNIT_TEST_HTTP_TREE_PLUGIN_0, "bos-unittest",
                new Object[0]))) {
            // Drops the first three characters, which is the length of the "(禁)" prefix that
            // disable adds; "(禁)Login" becomes "Login".
            currentNode.setText(currentNode.getText().substring(3, currentNode.getText().length()));
            // 单个节点更新
            this.getTreeView().updateNode(currentNode);
            // 更新根节点
            this.updateRootNode(root);
        }
    }

    @Override
    public void click(EventObject evt) {

        // Sends each registered button to its action by control key. Keys that match no branch are
        // ignored.
        String controlKey = ((Control) evt.getSource()).getKey();
        if ("buttonap".equals(controlKey)) {

            // A trial run needs a saved record, because the service is called with the case number
            // and the tree is refreshed from the stored plan.
            if (!this.isSave()) {
                this.getView()
                        .showMessage(ResManager.loadKDString("未保存不能试跑", "UnitTestHTTPTreePlugin_1", "bos-unittest",
                                new Object[0]));
                return;
            }
            FormShowParameter formShowParamter = getView().getFormShowParameter();
            // The case number comes from the "caseNumber" parameter. beforeBindData reads
            // "casenumber" instead, so these are two separate parameters.
            String caseNumber = (String) formShowParamter.getCustomParam("caseNumber");
            if (caseNumber == null || "".equals(caseNumber)) {
                this.getView()
                        .showMessage(ResManager.loadKDString("用例编码为空", "UnitTestHTTPTreePlugin_2", "bos-unittest",
                                new Object[0]));
                return;
            }
            // Runs the case on the server and fills the result entry. After that, the tree focus
            // returns to the root so the result grid is what the user sees.
            doTestCase(caseNumber);
            // The root is deserialized again from the cache so that the node being focused carries
            // the id that was stored when the tree was built.
            TreeNode root = this.getRoot();
            // 激活指定节点，显示展开
            ((TreeView) this.getView().getControl(TREE_VIEW)).focusNode(root);
            this.rightShow(root);
        } else if ("disable".equals(controlKey)) {
            // 禁用指定节点及以下
            this.disable();
        } else if ("enable".equals(controlKey)) {
            // 启用指定节点及以下
            this.enable();
        } else if (controlKey.equals(IMPORT_DATA_SOURCE)) {

            if (!this.isSave()) {
                this.getView().showMessage(
                        ResManager.loadKDString("未保存不能导入数据", "UnitTestHTTPTreePlugin_3", "bos-unittest",
                                new Object[0]));
                return;
            }

            // Single-file upload limited to .xlsx, shown under the IMPORT_DATA_SOURCE callback
            // key.
            UploadOption uploadOption = new UploadOption();
            uploadOption.setMultiple(false);
            uploadOption.setTitle(ResManager.loadKDString("上传数据源", "UnitTestHTTPTreePlugin_4", "bos-unittest",
                    new Object[0]));
            uploadOption.setSuffix(".xlsx");
            this.getView().showUpload(uploadOption, IMPORT_DATA_SOURCE);
        } else if ("datasave".equals(controlKey)) {
            if (isSave()) {
                // The confirm dialog is not blocking. saveData runs in confirmCallBack, only if the
                // user answers Yes.
                this.getView().showConfirm(ResManager.loadKDString("保存完成后关闭页面，禁用项将会被清除",
                        "UnitTestHTTPTreePlugin_5", "bos-unittest", new Object[0]), MessageBoxOptions.YesNo,
                        new ConfirmCallBackListener("btnsave", this));
            } else {
                this.getView().showMessage(
                        ResManager.loadKDString("请先保存过再修改", "UnitTestHTTPTreePlugin_6", "bos-unittest",
                                new Object[0]));
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Only a "Yes" result triggers the save. Any other result value leaves the database
        // unchanged.
        if ("Yes".equals(messageBoxClosedEvent.getResultValue())) {
            this.saveData();
        }
    }

    /**
     * @Function: 根据节点text判断是否是禁用项
     */
    private boolean isDisable(String name) {
        // Blank or null text counts as enabled. Any text that contains the marker anywhere counts
        // as disabled, not only text that starts with it.
        if (StringUtils.isNotBlank(name) && name.contains(
                ResManager.loadKDString("(禁)", UNIT_TEST_HTTP_TREE_PLUGIN_0, "bos-unittest", new Object[0]))) {
            return true;
        }
        return false;
    }

    /**
     * @Function: 遍历整个树，取出前端修改好的数据，然后封装存入数据库
     */
    private void saveData() {
        // Rebuilds the bean graph from node JSON at each level. Each group and case is read from
        // its own node data, and its child list is then replaced by the beans rebuilt from its
        // child nodes, so edits stored on child nodes are the ones that get persisted.
        TreeNode root = this.getRoot();
        // Stays empty if URL encoding fails, and in that case the final check skips the database
        // write.
        String encodedData = "";
        // 存放完整的jmeter文件结构
        List<UnitTestGroup> testGroupList = new ArrayList<>(10);
        // Groups and cases are never checked with isDisable, because disable only ever marks
        // samplers, assertions and regex nodes.
        List<TreeNode> childNodes = root.getChildren();
        for (TreeNode groupNode : childNodes) {
            // 第一层用例分组
            UnitTestGroup tempGroup = SerializationUtils.fromJsonString(groupNode.getData().toString(),
                    UnitTestGroup.class);
            // 存放用例节点
            List<UnitTestCase> caseList = new ArrayList<>(10);
            for (TreeNode unitTestCaseNode : groupNode.getChildren()) {
                // 第二层测试用例
                UnitTestCase unitTestCase = SerializationUtils.fromJsonString(unitTestCaseNode.getData().toString(),
                        UnitTestCase.class);
                // 存放http-sampler节点
                List<UnitTestHttpProxy> httpProxyList = new ArrayList<>(10);
                // A sampler whose text carries the marker is left out of httpProxyList completely,
                // together with all of its assertion and regex children.
                for (TreeNode httpProxyNode : unitTestCaseNode.getChildren()) {
                    // 第三层http-sampler
                    UnitTestHttpProxy httpProxy = SerializationUtils.fromJsonString(httpProxyNode.getData().toString(),
                            UnitTestHttpProxy.class);
                    // 存放断言或者正则节点，考虑到禁用，如果断言或者正则都被禁用的话list就为空了
                    if (!this.isDisable(httpProxyNode.getText())) {
                        // 存放断言或正则节点
                        List<RegularController> regularList = new ArrayList<>(10);
                        List<AssertController> assertList = new ArrayList<>(10);

                        // A sampler with no child nodes keeps both controller lists empty, so both
                        // end up as null below.
                        if (httpProxyNode.getChildren() != null) {
                            // Every child is deserialized as a RegularController, but only
                            // children whose id prefix is regularController and which are not
                            // marked disabled are kept. Assertion children are filtered out here
                            // by their prefix.
                            for (TreeNode regularControllerNode : httpProxyNode.getChildren()) {
                                // 第四层正则
                                RegularController regularController = SerializationUtils.fromJsonString(
                                        regularControllerNode.getData().toString(), RegularController.class);
                                if (!this.isDisable(regularControllerNode.getText())) {
                                    if (REGULAR_CONTROLLER.equals(
                                            regularControllerNode.getId().split("_")[0])) {
                                        // 正则节点
                                        regularList.add(regularController);
                                    }
                                }
                            }
                            // Second pass over the same children for assertions. Nodes are kept by
                            // the assertController id prefix and the disabled marker, in the same
                            // way as the regex pass.
                            for (TreeNode assertControllerNode : httpProxyNode.getChildren()) {
                                // 第四层断言
                                AssertController assertController = SerializationUtils.fromJsonString(
                                        assertControllerNode.getData().toString(), AssertController.class);
                                if (!this.isDisable(assertControllerNode.getText())) {
                                    if (ASSERT_CONTROLLER.equals(
                                            assertControllerNode.getId().split("_")[0])) {
                                        // 断言节点
                                        assertList.add(assertController);
                                    }
                                }
                            }
                        }

                        // An empty list is stored as null rather than an empty list, so a sampler
                        // whose controllers were all disabled serializes with no controllers.
                        if (!regularList.isEmpty()) {
                            httpProxy.setRegularController(regularList);
                        } else {
                            httpProxy.setRegularController(null);
                        }

                        if (!assertList.isEmpty()) {
                            httpProxy.setAssertController(assertList);
                        } else {
                            httpProxy.setAssertController(null);
                        }
                        httpProxyList.add(httpProxy);
                    }

                }
                unitTestCase.setUnitTestHttpProxys(httpProxyList);
                caseList.add(unitTestCase);
            }
            tempGroup.setUnitTestCases(caseList);
            testGroupList.add(tempGroup);
        }
        // 此处是存入数据库的有效数据
        String finalData = SerializationUtils.toJsonString(testGroupList);
        // The JSON is URL-encoded as UTF-8 before storage. beforeBindData URL-decodes its context
        // parameter the same way when the page loads.
        try {
            encodedData = URLEncoder.encode(finalData, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            log.info(e.getMessage());
        }
        if (StringUtils.isNotBlank(encodedData)) {
            this.saveData(encodedData);
        }
    }

    private TreeView getTreeView() {
        return (TreeView) this.getView().getControl(TREE_VIEW);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Reads the encoded plan ("context"), its jmx location and the case number that were
        // passed in by the page that opened this form.
        FormShowParameter formShowParamter = getView().getFormShowParameter();
        String encodedContext = (String) formShowParamter.getCustomParam("context");
        String jmxLocation = (String) formShowParamter.getCustomParam("jmxLocation");
        String casenumber = (String) formShowParamter.getCustomParam("casenumber");

        String context = "";
        // If decoding fails, context stays "", and the empty string is passed to the parser.
        try {
            context = URLDecoder.decode(encodedContext, "UTF-8");
        } catch (UnsupportedEncodingException e1) {
            log.info(e1.getMessage());
        }

        // jmxlocation and casenumber are copied into the model before parsing, so they are set
        // even when parsing fails and the method returns early.
        getModel().setValue("jmxlocation", jmxLocation);
        getModel().setValue("casenumber", casenumber);

        // The parser returns a map whose "result" is the list of groups on success. A non-list
        // value is treated as an error text and shown as a message.
        Object result = JMXForAnalysis.jsonToUnitTestGroupBean(context).get("result");
        if (result == null) {
            this.getView().showMessage(ResManager.loadKDString("解析不成功", "UnitTestHTTPTreePlugin_7", "bos-unittest",
                    new Object[0]));
            return;
        } else if (!(result instanceof List)) {
            this.getView().showMessage((String) result);
            return;
        }

        // The earlier instanceof check is what makes this unchecked cast to a list of groups
        // workable.
        List<UnitTestGroup> testGroupList = (List<UnitTestGroup>) result;

        TreeView treeView = (TreeView) this.getControl(TREE_VIEW);

        // The root always opens expanded. Its data is the group list itself rather than JSON;
        // rightShow only reads root data as a string and never parses it.
        TreeNode root = new TreeNode();
        root.setText(ResManager.loadKDString("全部", "UnitTestHTTPTreePlugin_8", "bos-unittest", new Object[0]));
        root.setExpend(true);
        root.setIsOpened(true);
        // Every id is "<type>_<32 hex chars>". rightShow, disable and propertyChanged depend on
        // this format, so the type prefixes must contain no underscore.
        root.setId("root_" + getUUID());
        root.setData(testGroupList);

        for (UnitTestGroup unitTestGroup : testGroupList) {
            TreeNode groupNode = new TreeNode();
            groupNode.setText(unitTestGroup.getName());
            groupNode.setId("groupNode_" + getUUID());
            // The group JSON is written before the loop below sets parentGroupName on its cases.
            // Only the case JSON written inside the loop carries that name.
            groupNode.setData(SerializationUtils.toJsonString(unitTestGroup));

            for (UnitTestCase unitTestCase : unitTestGroup.getUnitTestCases()) {
                // showDataSource and setColumn later compare parentGroupName with "用例分组:" plus the
                // Excel group name to find the rows of this case.
                unitTestCase.setParentGroupName(unitTestGroup.getName());
                TreeNode unitCaseNode = new TreeNode();
                unitCaseNode.setText(unitTestCase.getName());
                unitCaseNode.setId("caseNode_" + getUUID());
                unitCaseNode.setData(SerializationUtils.toJsonString(unitTestCase));
                if (unitTestCase.getUnitTestHttpProxys() != null) {
                    for (UnitTestHttpProxy unitTestHTTPProxy : unitTestCase.getUnitTestHttpProxys()) {
                        TreeNode unitHTTPProxyNode = new TreeNode();
                        unitHTTPProxyNode.setText(unitTestHTTPProxy.getName());
                        unitHTTPProxyNode.setId("httpProxyNode_" + getUUID());
                        unitHTTPProxyNode.setData(SerializationUtils.toJsonString(unitTestHTTPProxy));
                        // Assertion nodes are added to a sampler before its regex nodes. All
                        // assertion nodes show the same fixed label, because AssertController
                        // provides no name here.
                        if (unitTestHTTPProxy.getAssertController() != null) {
                            for (AssertController assertController : unitTestHTTPProxy.getAssertController()) {
                                TreeNode assertNode = new TreeNode();
                                assertNode.setText(ResManager.loadKDString("响应断言",
                                        "UnitTestHTTPTreePlugin_9", "bos-unittest", new Object[0]));
                                assertNode.setId("assertController_" + getUUID());
                                assertNode.setData(SerializationUtils.toJsonString(assertController));
                                unitHTTPProxyNode.addChild(assertNode);
                            }
                        }
                        // A sampler with null controller lists simply has no children of that
                        // kind.
                        if (unitTestHTTPProxy.getRegularController() != null) {
                            for (RegularController regularController : unitTestHTTPProxy.getRegularController()) {
                                TreeNode regularNode = new TreeNode();
                                regularNode.setText(regularController.getName());
                                regularNode.setId("regularController_" + getUUID());
                                regularNode.setData(SerializationUtils.toJsonString(regularController));
                                unitHTTPProxyNode.addChild(regularNode);
                            }
                        }

                        unitCaseNode.addChild(unitHTTPProxyNode);
                    }
                }
                groupNode.addChild(unitCaseNode);

            }
            root.addChild(groupNode);
        }
        // The client tree is built once from this root. From here on the cached JSON copy is the
        // only server-side tree, and every edit must be written back to it under "root".
        treeView.addNode(root);
        // 激活指定节点，显示展开
        treeView.focusNode(root);
        // 右侧显示
        this.rightShow(root);
        // 保存root
        this.getPageCache().put("root", SerializationUtils.toJsonString(root));
        // 保存激活的根节点
        this.getCache().put(CURRENT_NODE_ID, root.getId());
    }

    private void doTestCase(String testCaseNumber) {
        // The false flag is passed through as the service's second argument. The JSON result is
        // read as a list whose first map describes the run.
        String result = this.getUnitTestService().testByCaseId(testCaseNumber, false);
        List<Map<String, Object>> lstMapResult = SerializationUtils.fromJsonString(result, List.class);
        // Only the first map is used. Its "name" fills the fucname column of every row, and
        // "completed" decides which message is shown at the end.
        Map<String, Object> mapResult = lstMapResult.get(0);
        boolean issuccess = true;
        StringBuilder message = new StringBuilder();
        // One entry row per case result. Row i of the entry matches index i of this list.
        List<Map<String, Object>> lstCaseResult = (List<Map<String, Object>>) mapResult.get("testCaseResults");
        IDataModel model = this.getModel();
        // An empty result list leaves the previous entry rows in place and adds no failure text.
        if (!lstCaseResult.isEmpty()) {
            if (lstCaseResult.size() > 0) {
                // Clears earlier results and creates all rows at once, so that setValue can
                // address rows 0 to n-1 directly.
                model.deleteEntryData(KEY_ENTRY_TEST_RESULT);
                model.batchCreateNewEntryRow(KEY_ENTRY_TEST_RESULT, lstCaseResult.size());
            }
            // i is the zero-based row index. The failure text shows it as i + 1, so a failure in
            // the first row reads "第1行存在失败".
            int i = 0;
            for (Map<String, Object> caseResult : lstCaseResult) {
                model.setValue("fucname", mapResult.get("name"), i);
                model.setValue("testcase", caseResult.get("name"), i);
                model.setValue("function", caseResult.get("methodName"), i);
                // Shows a shortened message: either the full success text or the failure prefix
                // plus the first line of the message (see getMessageFromResult).
                model.setValue("testinfo", getMessageFromResult(caseResult.get("message")), i);
                model.setValue("testresult", ResManager.loadKDString("执行成功", "UnitTestHTTPTreePlugin_10", "bos-unittest",
                        new Object[0]), i);
                // The row is marked failed when the shortened message contains the failure prefix,
                // which getMessageFromResult adds whenever the first line is not the success text.
                if (((String) getMessageFromResult(caseResult.get("message"))).contains(
                        ResManager.loadKDString("失败（请点击右侧查看详情）：", "UnitTestHTTPTreePlugin_11", "bos-unittest",
                                new Object[0]))) {
                    model.setValue("testresult", ResManager.loadKDString("执行失败",
                            "UnitTestHTTPTreePlugin_12", "bos-unittest", new Object[0]), i);
                    issuccess = false;
                    message.append(ResManager.loadKDString("第", "UnitTestHTTPTreePlugin_13", "bos-unittest",
                            new Object[0]))
                            .append(i + 1).append(ResManager.loadKDString("行存在失败！！！！\n",
                            "UnitTestHTTPTreePlugin_14", "bos-unittest",
                            new Object[0]));
                }
                // The hidden tag column keeps the raw, unshortened message, so the detail behind
                // the shortened testinfo text remains available.
                model.setValue("testinfo_tag", caseResult.get("message"), i);
                i += 1;
            }
        }

        // "completed" must be present as a boolean in the first map; a missing value cannot be
        // unboxed. A run that did not complete shows an error notification with the whole result
        // map appended.
        boolean bCompleted = (boolean) mapResult.get("completed");
        if (!bCompleted) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("试跑失败！！！", "UnitTestHTTPTreePlugin_15", "bos-unittest",
                            new Object[0]) + mapResult);
        } else {
            // With no failed rows, the text built so far (empty) is replaced by the all-success
            // message. Otherwise the list of failed row numbers is shown.
            if (issuccess) {
                message = new StringBuilder(
                        ResManager.loadKDString("全部成功！！！", "UnitTestHTTPTreePlugin_16", "bos-unittest",
                                new Object[0]));
            }
            this.getView().showMessage(
                    ResManager.loadKDString("试跑完成！执行结果：", "UnitTestHTTPTreePlugin_17", "bos-unittest",
                            new Object[0]) + message);
        }

    }

    public UnitTestService getUnitTestService() {
        // The service is looked up once and cached in the field for later calls.
        if (unitTestService == null) {
            unitTestService = ServiceFactory.getService(UnitTestService.class);
        }
        return unitTestService;
    }

    /**
     * Expands the clicked node on the client, records it as the current node, and redraws the
     * right-hand panel for its type.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // 当前操作节点的唯一id
        String nodeId = (String) evt.getNodeId();
        TreeView treeView = (TreeView) this.getControl(TREE_VIEW);
        // 节点展开
        treeView.expand(nodeId);
        TreeNode root = this.getRoot();
        if (root == null) {
            throw new KDException(BosErrorCode.systemError);
        }

        // The node is looked up in the cached root so that rightShow works with the latest stored
        // data, which includes edits saved by propertyChanged.
        TreeNode currentNode = root.getTreeNode(nodeId, 20);
        // 记录当前活动的节点ID
        this.getCache().put(CURRENT_NODE_ID, nodeId);
        // 右侧显示
        this.rightShow(currentNode);
    }

    private String getCurrentNodeId() {
        return this.getCache().get(CURRENT_NODE_ID);
    }

    /**
     * @Function: 在右侧显示
     */
    private void rightShow(TreeNode currentNode) {
        // The type comes from the id prefix, not from the node text, so disabled nodes, whose text
        // carries the marker, are still shown normally.
        String type = currentNode.getId().split("_")[0];
        String data = "";
        // A node without data gets "" here. The detail methods would then deserialize an empty
        // string.
        if (currentNode.getData() != null) {
            data = currentNode.getData().toString();
        }

        // Unknown prefixes fall to the default case and leave the panel as it was.
        switch (type) {
            case "root":
                // 根结点显示所有结果
                this.showRootDetail();
                break;
            case "groupNode":
                // 显示用例分组信息
                this.showGroupDetail(data);
                break;
            case "caseNode":
                // 显示具体某一个用例的信息
                this.showCaseDetail(data);
                break;
            case "httpProxyNode":
                // 显示http模拟信息
                this.showHTTPProxyDetail(data);
                break;
            case "regularController":
                // 显示正则信息
                this.showRegularDetail(data);
                break;
            case "assertController":
                // 显示断言信息
                this.showAssertDetail(data);
                break;
            default:
                break;
        }
    }

    /**
     * @Function: 显示根结点
     */
    private void showRootDetail() {
        // The root view shows only the test-result entry and hides every detail field and entry.
        this.getView().setVisible(true, new String[]{KEY_ENTRY_TEST_RESULT});
        this.getView().setVisible(false, new String[]{GROUP_NAME});
        this.getView().setVisible(false, new String[]{CASE_NAME});
        this.getView().setVisible(false, new String[]{METHOD});
        this.getView().setVisible(false, new String[]{PARAMS_ENTRY_ENTITY});
        this.getView().setVisible(false, new String[]{"path"});
        this.getView().setVisible(false, new String[]{IMPORT_DATA_SOURCE});
        this.getView().setVisible(false, new String[]{DATA_SROUCE_ENTRY});
        this.getView().setVisible(false, new String[]{REGULAR_ENTRY_ENTITY});
        this.getView().setVisible(false, new String[]{ASSERT_ENTRY_ENTITY});
    }

    /**
     * @Function: 显示分组信息
     */
    private void showGroupDetail(String data) {
        UnitTestGroup unitTestGroup = SerializationUtils.fromJsonString(data, UnitTestGroup.class);
        // The name field is made visible before the format check, so it stays visible even when
        // the check fails.
        this.getView().setVisible(true, new String[]{GROUP_NAME});
        // A group name must have exactly one ":". For example "用例分组:订单" splits into two parts and
        // "订单" is shown. With no ":" or more than one, a format message is shown and the other
        // fields keep their previous visibility.
        String[] tempArray = unitTestGroup.getName().split(":");
        if (tempArray.length != 2) {
            this.getView().showMessage(unitTestGroup.getName() + ResManager.loadKDString(
                    " jmx格式不对", "UnitTestHTTPTreePlugin_18", "bos-unittest", new Object[0]));
            return;
        }
        String groupName = tempArray[1];
        getModel().setValue(GROUP_NAME, groupName);
        this.getView().setVisible(true, new String[]{KEY_ENTRY_TEST_RESULT});
        this.getView().setVisible(false, new String[]{CASE_NAME});
        this.getView().setVisible(false, new String[]{METHOD});
        this.getView().setVisible(false, new String[]{PARAMS_ENTRY_ENTITY});
        this.getView().setVisible(false, new String[]{"path"});
        this.getView().setVisible(false, new String[]{IMPORT_DATA_SOURCE});
        this.getView().setVisible(false, new String[]{DATA_SROUCE_ENTRY});
        this.getView().setVisible(false, new String[]{REGULAR_ENTRY_ENTITY});
        this.getView().setVisible(false, new String[]{ASSERT_ENTRY_ENTITY});
    }

    /**
     * @Function: 显示测试用例信息
     */
    private void showCaseDetail(String data) {
        UnitTestCase unitTestCase = SerializationUtils.fromJsonString(data, UnitTestCase.class);
        // The case view shows the case name together with the data-source upload button and entry.
        this.getView().setVisible(true, new String[]{CASE_NAME});
        this.getView().setVisible(true, new String[]{IMPORT_DATA_SOURCE});
        this.getView().setVisible(true, new String[]{DATA_SROUCE_ENTRY});
        // The same "label:name" rule as for groups applies. Only the part after the ":" goes into
        // the case-name field.
        String[] tempArray = unitTestCase.getName().split(":");
        if (tempArray.length != 2) {
            this.getView().showMessage(unitTestCase.getName() + ResManager.loadKDString(
                    " jmx格式不对", "UnitTestHTTPTreePlugin_18", "bos-unittest", new Object[0]));
            return;
        }
        String caseName = tempArray[1];
        getModel().setValue(CASE_NAME, caseName);
        this.getView().setVisible(true, new String[]{KEY_ENTRY_TEST_RESULT});
        this.getView().setVisible(false, new String[]{GROUP_NAME});
        this.getView().setVisible(false, new String[]{METHOD});
        this.getView().setVisible(false, new String[]{PARAMS_ENTRY_ENTITY});
        this.getView().setVisible(false, new String[]{"path"});
        this.getView().setVisible(false, new String[]{REGULAR_ENTRY_ENTITY});
        this.getView().setVisible(false, new String[]{ASSERT_ENTRY_ENTITY});
        // The data source is read from the page cache first. On the first case click it comes from
        // the "datasourcecontext" parameter instead, and the value read is then put into the
        // cache.
        String dataSourceJson = this.getPageCache().get("dataSource");
        if (StringUtils.isNotBlank(dataSourceJson)) {
            this.showDataSource(unitTestCase,
                    SerializationUtils.fromJsonString(dataSourceJson, Map.class));
        } else {
            // A blank parameter means no data rows are filled, but the value is still cached on
            // the next line.
            String dataSource = this.getDataSource();
            if (StringUtils.isNotBlank(dataSource)) {
                this.showDataSource(unitTestCase,
                        SerializationUtils.fromJsonString(dataSource, Map.class));
            }
            this.getPageCache().put("dataSource", dataSource);
        }
    }

    private void showAssertDetail(String data) {
        this.getView().setVisible(true, new String[]{ASSERT_ENTRY_ENTITY});
        this.getView().setVisible(true, new String[]{KEY_ENTRY_TEST_RESULT});
        this.getView().setVisible(false, new String[]{GROUP_NAME});
        this.getView().setVisible(false, new String[]{CASE_NAME});
        this.getView().setVisible(false, new String[]{METHOD});
        this.getView().setVisible(false, new String[]{PARAMS_ENTRY_ENTITY});
        this.getView().setVisible(false, new String[]{"path"});
        this.getView().setVisible(false, new String[]{IMPORT_DATA_SOURCE});
        this.getView().setVisible(false, new String[]{DATA_SROUCE_ENTRY});
        this.getView().setVisible(false, new String[]{REGULAR_ENTRY_ENTITY});

        // Assertion strings are shown in the numbered assertfield controls on row 0 of the assert
        // entry.
        AssertController assertController = SerializationUtils.fromJsonString(data, AssertController.class);
        List<String> assertModelString = assertController.getAsserion_test_strings();

        // Converts the stored numeric assertion type into its display text through the JMeter
        // response-assertion singleton, and writes it into row 0.
        this.getModel().setValue(ASSERTION_TEST_TYPE, JmeterSrcForResponseAssertion.
                getJmeterSrcForResponseAssertionSingleton().convertTypeToString(
                        Integer.valueOf(assertController.getAssertion_test_type())), 0);

        // 隐藏所有的断言文本框
        this.setAssertFieldsVisible(false);
        // 把断言类型显示
        this.getView().setVisible(true, new String[]{ASSERTION_TEST_TYPE});

        // A null string list leaves all nine assertfield controls hidden; only the type is shown.
        if (assertModelString != null) {
            // With fewer than ten strings, each one fills the matching field. For example three
            // strings fill assertfield1 to assertfield3, make them visible, and leave fields 4 to
            // 9 hidden.
            if (assertModelString.size() < 10) {
                // 填充并显示断言文本框
                for (int i = 0; i < assertModelString.size(); i++) {
                    this.getModel().setValue(ASSERT_FIELD + (i + 1), assertModelString.get(i), 0);
                    this.getView().setVisible(true, new String[]{ASSERT_FIELD + (i + 1)});
                }
            } else {
                // With ten or more strings, all nine fields are made visible but none is filled
                // from this assertion.
                this.setAssertFieldsVisible(true);
            }
        }
    }

    /**
     * @param visible true 则显示
     * @Function: 设置断言呈现与否
     */
    private void setAssertFieldsVisible(boolean visible) {
        // Covers assertfield1 to assertfield9; there is no assertfield0. The visible flag applies
        // the same visibility to all nine.
        for (int i = 1; i < 10; i++) {
            this.getView().setVisible(visible, new String[]{ASSERT_FIELD + i});
        }
    }

    private String getDataSource() {
        // The Excel data source is passed as JSON in this parameter. showCaseDetail parses it into
        // a map of lists.
        return (String) this.getView().getFormShowParameter().getCustomParam("datasourcecontext");
    }

    /**
     * @Function: 显示HTTPSampler信息
     */
    private void showHTTPProxyDetail(String data) {
        UnitTestHttpProxy unitTestHttpProxy = SerializationUtils.fromJsonString(data, UnitTestHttpProxy.class);

        this.getView().setVisible(true, new String[]{PARAMS_ENTRY_ENTITY});
        // Each parameter becomes one row, with the name in paramname and the value in paramvalue,
        // in the map's iteration order.
        Map<String, Object> paramMap = unitTestHttpProxy.getParams();
        Iterator<Map.Entry<String, Object>> it = paramMap.entrySet().iterator();
        this.getModel().getEntryRowCount(PARAMS_ENTRY_ENTITY);
        // 移除之前填写的
        this.getModel().deleteEntryData(PARAMS_ENTRY_ENTITY);
        // With an empty map, no rows are created and the entry stays empty after the delete above.
        if (paramMap.size() > 0) {
            getModel().batchCreateNewEntryRow(PARAMS_ENTRY_ENTITY, paramMap.size());
        }
        int i = 0;
        ((EntryGrid) this.getControl(PARAMS_ENTRY_ENTITY)).clearEntryState();
        // Row i is filled from the i-th map entry. The rows were created in bulk above, so every
        // index from 0 to size-1 already exists.
        while (it.hasNext()) {
            Map.Entry<String, Object> entry = it.next();
            this.getModel().setValue("paramname", entry.getKey(), i);
            this.getModel().setValue("paramvalue", entry.getValue(), i);
            i++;
        }

        this.getView().setVisible(true, new String[]{KEY_ENTRY_TEST_RESULT});
        this.getView().setVisible(false, new String[]{CASE_NAME});
        this.getView().setVisible(false, new String[]{METHOD});
        this.getView().setVisible(false, new String[]{GROUP_NAME});
        this.getView().setVisible(false, new String[]{"path"});
        this.getView().setVisible(false, new String[]{IMPORT_DATA_SOURCE});
        this.getView().setVisible(false, new String[]{DATA_SROUCE_ENTRY});
        this.getView().setVisible(false, new String[]{REGULAR_ENTRY_ENTITY});
        this.getView().setVisible(false, new String[]{ASSERT_ENTRY_ENTITY});
    }

    /**
     * @Function: 显示正则信息
     */
    private void showRegularDetail(String data) {
        this.getView().setVisible(true, new String[]{KEY_ENTRY_TEST_RESULT});
        this.getView().setVisible(false, new String[]{CASE_NAME});
        this.getView().setVisible(false, new String[]{METHOD});
        this.getView().setVisible(false, new String[]{GROUP_NAME});
        this.getView().setVisible(false, new String[]{"path"});
        this.getView().setVisible(false, new String[]{IMPORT_DATA_SOURCE});
        this.getView().setVisible(false, new String[]{DATA_SROUCE_ENTRY});
        this.getView().setVisible(false, new String[]{PARAMS_ENTRY_ENTITY});
        this.getView().setVisible(false, new String[]{ASSERT_ENTRY_ENTITY});
        this.getView().setVisible(true, new String[]{REGULAR_ENTRY_ENTITY});

        RegularController regular = SerializationUtils.fromJsonString(data, RegularController.class);
        // Clears the entry first, so it always has exactly one row (row 0), and that row holds the
        // reference name and the regex of the selected node.
        this.getModel().deleteEntryData(REGULAR_ENTRY_ENTITY);
        // 自己创建一行
        this.getModel().createNewEntryRow(REGULAR_ENTRY_ENTITY);
        this.getModel().setValue("refname", regular.getRegexExtractor_refname(), 0);
        this.getModel().setValue("regularexpression", regular.getRegexExtractor_regex(), 0);

    }

    private TreeNode getRoot() {
        // Returns a new object on every call. When nothing is cached yet, the result is an empty
        // TreeNode, so callers always get a node to work on, and changes to it stay local until
        // written back.
        String rootNodeStr = this.getPageCache().get("root");
        // 必须重new一个新的对象
        TreeNode rootNode = new TreeNode();
        // A null or empty cache entry keeps the fresh empty node. Any other value is parsed as the
        // JSON of the whole tree.
        if (rootNodeStr != null && !"".equals(rootNodeStr)) {
            rootNode = SerializationUtils.fromJsonString(rootNodeStr, TreeNode.class);
        }
        return rootNode;
    }

    private void updateRootNode(TreeNode root) {
        // Replaces the whole cached tree. Changes made to a copy from getRoot are only kept once
        // they are stored here.
        this.getPageCache().put("root", SerializationUtils.toJsonString(root));
    }

    private String getUUID() {
        // A random UUID without dashes, which gives 32 hex characters with no "_" in them. This
        // keeps the type prefix of a node id easy to split off.
        return UUID.randomUUID().toString().replace("-", "");
    }

    private IPageCache getCache() {
        // Built on the first call from the view's page id and then kept in the field.
        if (pageCache == null) {
            pageCache = new PageCache(this.getView().getPageId());
        }
        return pageCache;
    }

    @Override
    public void upload(UploadEvent evt) {
    }

    /**
     * @Function: 显示数据源信息
     */
    private void showDataSource(UnitTestCase currentCase,
                                Map<String, List<ExcelDataObject>> resultMap) {
        // Clears all data-source rows and hides textfield1 to textfield50 before the current
        // case's columns and rows are shown again.
        this.getModel().deleteEntryData(DATA_SROUCE_ENTRY);

        this.hideAllTextField();
        Iterator<Map.Entry<String, List<ExcelDataObject>>> it = resultMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, List<ExcelDataObject>> entry = it.next();
            List<ExcelDataObject> value = entry.getValue();
            List<ExcelDataObject> temp = new ArrayList<>(10);
            // When JSON parsing has turned the list elements into plain maps, each one is
            // converted again through a JSON round trip into an ExcelDataObject, so the getters
            // below can be used.
            if (value.size() > 0 && value.get(0) instanceof Map) {
                for (Object object : value) {
                    temp.add(SerializationUtils.fromJsonString(SerializationUtils.toJsonString(object),
                            ExcelDataObject.class));
                    value = temp;
                }
            }
            // 根据第一行设置表头
            this.setColumn(value, currentCase);
            // Only Excel objects whose group and case names, each with its label prefix added,
            // equal the selected case's parentGroupName and name fill rows. For example, case
            // group "订单" matches "用例分组:订单".
            for (ExcelDataObject excelDataObject : value) {
                if (currentCase.getParentGroupName().equals(ResManager.loadKDString("用例分组:",
                        "UnitTestHTTPTreePlugin_19", "bos-unittest", new Object[0])
                        + excelDataObject.getCaseGroupName())
                        && currentCase.getName().equals(ResManager.loadKDString("测试用例:",
                        "UnitTestHTTPTreePlugin_20", "bos-unittest",
                        new Object[0]) + excelDataObject.getCaseName())) {
                    // Each entry in the data list becomes one grid row, with rowseq set to the
                    // 1-based row number.
                    for (int i = 0; i < excelDataObject.getDataList().size(); i++) {
                        Iterator<Map.Entry<String, String>> paraValueIt = excelDataObject
                                .getDataList().get(i).entrySet().iterator();
                        // Columns start at textfield1 and follow the key order of each row map,
                        // skipping "sq" as the headers do.
                        int columnIndex = 1;
                        this.getModel().createNewEntryRow(DATA_SROUCE_ENTRY);
                        this.getModel().setValue("rowseq", i + 1, i);
                        while (paraValueIt.hasNext()) {
                            Map.Entry<String, String> paraValueEntry = paraValueIt.next();
                            // 忽略掉”序号“字段
                            if (!paraValueEntry.getKey().equals("sq")) {
                                this.getModel().setValue(TEXT_FIELD + columnIndex,
                                        paraValueEntry.getValue(), i);
                                columnIndex++;
                            }
                        }
                    }
                }
            }
        }

    }

    private void hideAllTextField() {
        // Covers textfield1 to textfield50. Data sources with more columns than that have no field
        // to show them.
        for (int i = 1; i <= 50; i++) {
            this.getView().setVisible(false, new String[]{TEXT_FIELD + i});
        }
    }

    private void setColumn(List<ExcelDataObject> value, UnitTestCase currentCase) {
        // Header slots are numbered from textfield1 and increase only for keys that are not "sq",
        // in the key order of the first data row.
        int index = 1;
        EntryGrid entryGrid = (EntryGrid) this.getControl(DATA_SROUCE_ENTRY);
        // Only Excel objects that match the current case and have at least one data row supply
        // headers. The first row's keys are used as column titles.
        for (ExcelDataObject excelDataObject : value) {
            if (currentCase.getParentGroupName().equals(ResManager.loadKDString("用例分组:",
                    "UnitTestHTTPTreePlugin_19", "bos-unittest", new Object[0])
                    + excelDataObject.getCaseGroupName())
                    && currentCase.getName().equals(ResManager.loadKDString("测试用例:",
                    "UnitTestHTTPTreePlugin_20", "bos-unittest", new Object[0])
                    + excelDataObject.getCaseName())
                    && excelDataObject.getDataList().size() > 0) {
                Iterator<Map.Entry<String, String>> paraValueIt = excelDataObject.getDataList()
                        .get(0).entrySet().iterator();
                while (paraValueIt.hasNext()) {
                    Map.Entry<String, String> paraValueEntry = paraValueIt.next();
                    // 忽略掉”序号“字段
                    if (!paraValueEntry.getKey().equals("sq")) {
                        // Every header text is the raw Excel key, used the same way for all three
                        // languages.
                        Map<String, Object> header = new HashMap<>();
                        header.put("en", paraValueEntry.getKey());
                        header.put("zh_TW", paraValueEntry.getKey());
                        header.put("zh_CN", paraValueEntry.getKey());
                        entryGrid.setColumnProperty(TEXT_FIELD + index, "header", header);
                        this.getView().setVisible(true, new String[]{TEXT_FIELD + index});
                        index++;
                    }
                }
            }
        }
    }

    // 用于判别换行时，message的（是否失败与失败问题描述）
    private Object getMessageFromResult(Object result) {
        // Takes a case message and, when it failed, shortens it to the failure prefix plus its
        // first line. For example "断言失败\nexpected 1" becomes "失败（请点击右侧查看详情）：断言失败".
        String strRet = (String) result;
        Object ret = null;
        // split drops trailing empty strings, so a message made only of newlines gives length 0
        // and is returned unchanged. An empty message gives [""], and is treated as a failure.
        String[] s = strRet.split("\n");
        if (s.length >= 1) {
            // The first line is compared with the success text ignoring case. Only an exact match
            // counts as success, in which case the full multi-line message is returned.
            if (!s[0].equalsIgnoreCase(
                    ResManager.loadKDString("执行成功", "UnitTestHTTPTreePlugin_10", "bos-unittest",
                            new Object[0]))) {
                ret = ResManager.loadKDString("失败（请点击右侧查看详情）：",
                        "UnitTestHTTPTreePlugin_11", "bos-unittest", new Object[0]);
                ret += s[0];
            } else {
                ret = strRet;
            }
        } else {
            ret = strRet;
        }
        return ret;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Looks up the current node in the stored tree. Any edit to that node is written back by
        // storing the whole root again under "root".
        String currentId = this.getCurrentNodeId();
        TreeNode root = this.getRoot();
        TreeNode currentNode = root.getTreeNode(currentId, 20);
        // The field that changed decides the handler: paramvalue edits sampler parameters,
        // regularexpression edits the regex, and any property whose name contains "assertfield"
        // edits assertion strings.
        if ("paramvalue".equals(e.getProperty().getName())) {
            String data = currentNode.getData().toString();
            String type = currentNode.getId().split("_")[0];

            // Parameter edits are applied only when the current node is a sampler, so a paramvalue
            // change while another node is focused does nothing.
            if (type.equals(HTTP_PROXY_NODE)) {
                UnitTestHttpProxy unitTestHttpProxy = SerializationUtils.fromJsonString(data,
                        UnitTestHttpProxy.class);
                String paraName = null;
                String changeValue = null;

                for (ChangeData changeData : e.getChangeSet()) {
                    paraName = changeData.getDataEntity().getString("paramname");
                    changeValue = changeData.getNewValue().toString();
                    // Changes with no old value are ignored, and nothing is stored for them.
                    if (changeData.getOldValue() != null) {
                        if (paraName != null && changeValue != null) {
                            Map<String, Object> map = unitTestHttpProxy.getParams();
                            // Only parameters that already exist are updated. An edited name that
                            // is not in the map adds no new parameter.
                            if (map.containsKey(paraName)) {
                                map.put(paraName, changeValue);
                            }
                        }
                        // 存储
                        String newData = SerializationUtils.toJsonString(unitTestHttpProxy);
                        currentNode.setData(newData);
                        this.getPageCache().put("root", SerializationUtils.toJsonString(root));
                    }
                }
            }

        } else if ("regularexpression".equals(e.getProperty().getName())) {
            // Regex edits assume the current node holds a RegularController. Any exception here is
            // logged and shown to the user, and the cached tree is left as it was.
            String regularData = currentNode.getData().toString();
            try {
                RegularController regularController = SerializationUtils.fromJsonString(regularData,
                        RegularController.class);
                String refName = null;
                String changeValue = null;

                for (ChangeData changeData : e.getChangeSet()) {
                    refName = changeData.getDataEntity().getString("refname");
                    changeValue = changeData.getNewValue().toString();
                    if (changeData.getOldValue() != null) {
                        if (refName != null && changeValue != null) {
                            // Only the regex changes. The refname read from the row is required to
                            // be non-null but is not stored.
                            regularController.setRegexExtractor_regex(changeData.getNewValue().toString());
                        }
                        // 存储
                        String newData = SerializationUtils.toJsonString(regularController);
                        currentNode.setData(newData);
                        this.getPageCache().put("root", SerializationUtils.toJsonString(root));
                    }
                }
            } catch (Exception e2) {
                log.info(e2.getMessage());
                this.getView().showErrorNotification(ResManager.loadKDString("修改未生效：",
                        "UnitTestHTTPTreePlugin_21", "bos-unittest", new Object[0]) + e2.getMessage());
            }
        } else if (e.getProperty().getName().contains(ASSERT_FIELD)) {
            // Assertion edits go to the current node's AssertController. Any parse or update
            // exception is logged and shown to the user, and the cache keeps its previous content.
            String assertData = currentNode.getData().toString();
            try {
                AssertController assertController = SerializationUtils.fromJsonString(assertData,
                        AssertController.class);
                String assertionType = null;
                String changeValue = null;

                for (ChangeData changeData : e.getChangeSet()) {
                    assertionType = changeData.getDataEntity().getString(ASSERTION_TEST_TYPE);
                    changeValue = changeData.getNewValue().toString();
                    if (changeData.getOldValue() != null) {
                        if (assertionType != null && changeValue != null) {
                            // Only the string shown in the edited field is replaced by the new
                            // value; assertfield1 shows the first string. For example ["abc",
                            // "xyz"] with assertfield1 changed to "abd" becomes ["abd", "xyz"].
                            List<String> nowString = assertController.getAsserion_test_strings();
                            int index = 0;
                            if (nowString != null) {
                                for (String string : nowString) {
                                    if ((ASSERT_FIELD + (index + 1)).equals(e.getProperty().getName())) {
                                        nowString.set(index, changeData.getNewValue().toString());
                                    }
                                    index++;
                                }
                            }
                            assertController.setAsserion_test_strings(nowString);
                        }
                        // 存储
                        String newData = SerializationUtils.toJsonString(assertController);
                        currentNode.setData(newData);
                        this.getPageCache().put("root", SerializationUtils.toJsonString(root));
                    }
                }
            } catch (Exception e2) {
                log.info(e2.getMessage());
                this.getView().showErrorNotification(ResManager.loadKDString("修改未生效：",
                        "UnitTestHTTPTreePlugin_21", "bos-unittest", new Object[0]) + e2.getMessage());
            }
        }
    }

    /**
     * @Function: 修改直接更新jmx文件的内容
     */
    private void saveData(String jmxData) {
        // Overwrites the plan column of the existing detail row whose FID is the form's pkID. No
        // row is inserted.
        String pkId = (String) this.getView().getFormShowParameter().getCustomParam("pkID");
        Object[] saveParams = new Object[]{new SqlParameter("FJMXCONTEXT", Types.VARCHAR, jmxData),
                new SqlParameter("FID", Types.VARCHAR, pkId)};
        String sql = "update t_bas_unittestdetail_a set FJMXCONTEXT = ?  WHERE FID=?";
        // The update runs inside a required transaction that the try-with-resources block closes
        // when it ends.
        try (final TXHandle h = TX.required()) {
            DB.update(DBRoute.main, sql, saveParams);
        }
    }
}
