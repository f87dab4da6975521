/*
 * Drives the unit-test application settings page, which has two parts: a tree of clouds and their
 * apps on the left, and a ut_app_set bill embedded in the "appset" container. The bill's page id
 * is kept in the page cache. After new data, the tree is built and cached as JSON, and the bill is
 * opened with its fields disabled. Clicking or searching to an app node loads that app's settings
 * into the bill, or blanks the bill for a new record, and caches the ut_app_set ids that check-in
 * will use. Clicking a cloud or the root clears the bill and gathers the ids of every app beneath
 * it. When git manages the code with several parallel users, a git login dialog comes first, and
 * its close callback resumes loading the app.
 */
package kd.bos.designer.unittest;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.PkSnapshot;
import kd.bos.dataentity.entity.PkSnapshotSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.util.DevportalCommonUtil;

public class UTAppSettingEdit extends AbstractFormPlugin implements ItemClickListener, TreeNodeClickListener, SearchEnterListener
{
  public static final String ROOT_ID = "";

  /**
   * Key of the tree control. Each node's data carries a "type" of root, cloud or app, and every
   * handler switches on that value.
   */
  public static final String APP_TREE = "apptree";

  /**
   * Page-cache key under which the embedded bill's page id is stored, so getAppSetView can find
   * that view again on later requests.
   */
  public static final String APP_SET_VIEW_PAGE_ID = "app_set_page_id";

  /**
   * Page-cache key of the whole tree serialized as JSON; the handlers read the tree back from here
   * instead of keeping it in a field.
   */
  public static final String ROOT_NODE_CACHE_KEY = "root_node_cache_key";

  //单据
  public static final String APP_SET_NUMBER = "ut_app_set";

  //签入
  public static final String CHECKIN_KEY = "checkin";

  //保存
  public static final String SAVE_KEY = "btnsave";

  //导出
  public static final String EXPORT_KEY = "export";

  //导入
  public static final String IMPORT_KEY = "import";

  /**
   * Page-cache key of a JSON array of ut_app_set ids that the next check-in acts on.
   */
  public static final String IDS_KEY = "ids";

  /**
   * Session key holding the git user name entered in the login dialog.
   */
  private static final String SMGUSER_NAME = "smgusername";

  private static final String CLOUD = "cloud";

  @Override
  public void initialize()
  {
    super.initialize();
    this.addItemClickListeners(new String[] { "toolbarap" });
    TreeView tView = (TreeView) this.getView().getControl(APP_TREE);
    tView.addTreeNodeClickListener(this);
    // The search box is optional on the form, so its listener is only added when the control
    // exists.
    Search search = (Search) this.getView().getControl("searchap");
    if (search != null)
    {
      search.addEnterListener(this);
    }
    //若是git托管，则不显示签入按钮
    if (UnitTestUtils.isGitManageType()){
      this.getView().setVisible(false,CHECKIN_KEY);
    }
  }

  /**
   * 加载云和应用列表树
   */
  private static TreeNode loadAllAppNodes()
  {
    TreeNode root = new TreeNode();
    JSONObject map = new JSONObject();
    // The "type" entry is what tree clicks, search clicks and id collection use to tell root,
    // cloud and app nodes apart.
    map.put("type", "root");
    root.setData(map);
    root.setText(ResManager.loadKDString("全部", "UTAppSettingEdit_0", "bos-unittest"));
    root.setParentid(ROOT_ID);
    root.setId(ROOT_ID);
    root.setIsOpened(true);

    // Each cloud gets its apps as children. A cloud with no apps, or a root with no clouds, is
    // left without children added, so the tree is at most three levels deep: root, cloud, app.
    List<TreeNode> cloudNodes = UnitTestTreeListCloudAppUnitHelper.getAllCloudNodes();
    for (TreeNode cloudNode : cloudNodes)
    {
      List<TreeNode> appNodes = UnitTestTreeListCloudAppUnitHelper.getAppsByCloudId(cloudNode.getId());
      if (appNodes.size() > 0)
      {
        cloudNode.addChildren(appNodes);
      }
    }
    if (cloudNodes.size() > 0)
    {
      root.setChildren(cloudNodes);
    }
    return root;
  }

  private void initTree() {
    TreeView treeView = this.getControl(APP_TREE);
    TreeView.TreeState treeState = treeView.getTreeState();
    // If the tree already has a focused node, its id is copied into the form's custom parameters
    // before the tree is rebuilt.
    Map<String, Object> focusNode = treeState.getFocusNode();
    if (focusNode != null){
      this.getView().getFormShowParameter().setCustomParam("id",focusNode.get("id"));
    }
    TreeNode node = loadAllAppNodes();
    // The root is cached because the click, search and check-in handlers all read it back from the
    // page cache.
    UTCacheHelper.setTreeNodeToPageCache(this, ROOT_NODE_CACHE_KEY, node);
    treeView.addNode(
        node);
  }

  private void initDiscriptor(){
    StringBuilder discriptor = new StringBuilder();
    discriptor.append(ResManager.loadKDString("描述：", "UTAppSettingEdit_1", "bos-unittest")).append("\r\n");
    discriptor.append(ResManager.loadKDString("代码库路径：单元测试应用下所有相关签入功能的路径，如用例、配置", "UTAppSettingEdit_2", "bos-unittest")).append("\r\n");
    discriptor.append(ResManager.loadKDString("负责人：各应用的用例负责人，支持多人。如果用例中没有配置负责人的话，则默认使用", "UTAppSettingEdit_3", "bos-unittest")).append("\r\n");
    this.getModel().setValue("discriptor",discriptor.toString());
  }

  private void loadAppSet()
  {
    // Opens the ut_app_set bill inside the "appset" container in edit status; this single embedded
    // view is reused for every app the user picks.
    BillShowParameter para = new BillShowParameter();
    para.getOpenStyle().setShowType(ShowType.InContainer);
    para.getOpenStyle().setTargetKey("appset");
    para.setFormId(APP_SET_NUMBER);
    para.setBillStatus(BillOperationStatus.EDIT);
    this.getView().showForm(para);
    // The page id must be cached before updateBillLock and getAppSetView run, because both find
    // the embedded view through it.
    this.getPageCache().put(APP_SET_VIEW_PAGE_ID, para.getPageId());
    // The bill starts with its fields disabled until an app node is chosen.
    this.updateBillLock(false);
    this.getView().sendFormAction(this.getAppSetView());
  }

  private IFormView getAppSetView()
  {
    String pageId = this.getPageCache().get(APP_SET_VIEW_PAGE_ID);
    // Returns the view registered in the current session under the cached page id.
    return SessionManager.getCurrent().getView(pageId);
  }

  /**
   * Attaches a primary-key snapshot for this id on table t_ut_app_set to the embedded bill's data
   * entity, marking the loaded values as belonging to that stored row. The id must parse as a
   * long.
   */
  private void setModelToModifyType(String id){
    Object[] ids = { Long.valueOf(id) };
    PkSnapshotSet set = new PkSnapshotSet();
    PkSnapshot shot = new PkSnapshot();
    shot.TableName = "t_ut_app_set";
    shot.Oids = ids;
    set.Snapshots.add(shot);
    this.getAppSetView().getModel().
        getDataEntity().getDataEntityState().
        setPkSnapshotSet(set);
  }

  private void setModelToNewType(){
    // Clears the snapshots so the bill's data is no longer tied to a stored row; nothing happens
    // when no snapshot set exists.
    PkSnapshotSet set = this.getAppSetView().getModel().
        getDataEntity().getDataEntityState().
        getPkSnapshotSet();
    if (null != set) {
      set.Snapshots.clear();
    }
  }


  /**
   * Enables (true) or disables (false) the embedded bill's save button and its editable fields
   * together. Cloud and root clicks pass false; app clicks pass true.
   */
  private void updateBillLock(boolean enable)
  {
    this.getAppSetView().setEnable(enable, new String[] { "save" });
    this.getAppSetView().setEnable(enable, new String[] { "responser" });
    this.getAppSetView().setEnable(enable, new String[] { "appid" });

    this.getAppSetView().setEnable(enable, new String[] { "svnpath" });
    this.getAppSetView().setEnable(enable, new String[] { "giturl" });
    this.getAppSetView().setEnable(enable, new String[] { "gitbranch" });
    this.getAppSetView().setEnable(enable, new String[] { "gitrootpath" });
    this.getAppSetView().setEnable(enable, new String[] { "gitrepository" });
  }

  /**
   * 执行签入操作
   */
  private void doCheckIn()
  {

    JSONArray ids = new JSONArray();
    // Cached ids come from the last tree click. When none are cached, or only an empty array, they
    // are rebuilt from the tree's focused node.
    String strids = this.getPageCache().get(IDS_KEY);
    if (StringUtils.isBlank(strids) || strids.equalsIgnoreCase("[]")) {
      //获取左边选中的节点
      TreeView treeView = this.getControl(APP_TREE);
      TreeView.TreeState treeState = treeView.getTreeState();
      Map<String, Object> focusNode = treeState.getFocusNode();
      if(StringUtils.isNotBlank(focusNode)){
        this.updateIdsToCache((String)focusNode.get("id"),null);
      }

    }

    // Read again because updateIdsToCache may have just replaced the cached value.
    strids = this.getPageCache().get(IDS_KEY);
    // Blank means no node was clicked or focused at all. An empty array means the chosen apps have
    // no stored ut_app_set record yet, which gets its own message below.
    if (StringUtils.isBlank(strids)) {
      this.getView().showErrorNotification(ResManager.loadKDString("没有选择任何应用配置，无法签入！", "UTAppSettingEdit_4", "bos-unittest"));
      return;
    }

    ids = SerializationUtils.fromJsonString(strids, JSONArray.class);
    if (ids.size() <= 0) {
      this.getView().showErrorNotification(ResManager.loadKDString("准备签入的应用配置还未保存过，请先保存再进行签入！", "UTAppSettingEdit_5", "bos-unittest"));
      return;
    }
    UnitTestWorkHelper.doUTAppSetCheckIn(this,ids,APP_SET_NUMBER);

  }

  /**
   * Works out which ut_app_set ids a check-in on the given node covers and stores them as a JSON
   * array under IDS_KEY, also setting the toolbar state for that node type. Example: clicking a
   * cloud with apps A and B queries records whose appid is A or B, while clicking app A looks up
   * only A's record for the given user.
   */
  private void updateIdsToCache(String focusNodeId,String userName){
    // In git multi-user parallel mode with no name given, the name stored in the session is used.
    if (StringUtils.isBlank(userName) && UnitTestUtils.isGitManageType() && UnitTestUtils.isGitMultiParallel()) {
      userName = SessionManager.getCurrent().get(SMGUSER_NAME);
    }
    JSONArray ids = new JSONArray();
    String appid = focusNodeId;
    TreeNode root = UTCacheHelper.getTreeNodeFromPageCache(this, UTAppSettingEdit.ROOT_NODE_CACHE_KEY);
    TreeNode current = root.getTreeNode(appid, 2);
    String type = (String)((Map)current.getData()).get("type");
    if (type.equalsIgnoreCase(CLOUD) || type.equalsIgnoreCase("root")) {
      updateBtn(false);
      JSONArray appids = new JSONArray();
      // Root children are clouds and cloud children are apps, so app children plus the apps under
      // cloud children cover both levels. A node with no children returns before the cache is
      // written, leaving the previous ids in place.
      List<TreeNode> lstAppNode = current.getChildren();
      if (null == lstAppNode) {
        return;
      }
      for (TreeNode item : lstAppNode) {
        String nodetype = (String)((Map)item.getData()).get("type");
        if (nodetype.equalsIgnoreCase("app")) {
          appids.add(item.getId());
        } else if (nodetype.equalsIgnoreCase(CLOUD)) {
          List<TreeNode> appNodes = item.getChildren();
          if (null != appNodes) {
            for (TreeNode app : appNodes) {
              appids.add(app.getId());
            }
          }
        }
      }

      ORM orm = ORM.create();
      QFilter filter = new QFilter("appid", "in", appids);
      QFilter[] filters = { filter };
      // Records are split by git user. In parallel mode with a logged-in user, only that user's
      // rows match; otherwise only rows whose gitusername is a single space character match.
      String gitUserName = SessionManager.getCurrent().get(SMGUSER_NAME);
      if (StringUtils.isBlank(gitUserName) || !DevportalCommonUtil.isGitMultiParallel()) {
        QFilter userFilter = new QFilter("gitusername", "=", ' ');
        filters = ArrayUtils.add(filters, userFilter);
      }else{
        QFilter userFilter = new QFilter("gitusername", "=", gitUserName);
        filters = ArrayUtils.add(filters, userFilter);
      }
      DynamicObjectCollection items = orm.query(APP_SET_NUMBER, filters);
      for (DynamicObject item : items) {
        ids.add(item.getString("id"));
      }
    } else if (type.equalsIgnoreCase("app")) {
      updateBtn(true);
      updateBillLock(true);
      DynamicObject appSetInfo = UnitTestWorkHelper.getAppSetInfo(appid,userName);
      // An app with no saved record yields an empty array, which doCheckIn reports as not yet
      // saved.
      if (appSetInfo != null) {
        ids.add(appSetInfo.get("id"));
      }
    }

    String strids = SerializationUtils.toJsonString(ids);
    this.getPageCache().put(IDS_KEY, strids);
  }

  @Override
  public void afterCreateNewData(EventObject e)
  {
    super.afterCreateNewData(e);
    // Tab, description, save and check-in start hidden or disabled. The tree is then built and
    // cached, and the embedded bill is opened last.
    updateBtn(false);
    initTree();
    initDiscriptor();
    loadAppSet();
  }

  /**
   * True shows the tab and description and enables save and check-in, which is used only when an
   * app node is selected; false hides and disables them.
   */
  private void updateBtn(boolean isUse){
    this.getView().setVisible(isUse,new String[] { "tabap" });
    this.getView().setVisible(isUse,new String[] { "discriptor" });

    this.getView().setEnable(isUse,new String[] { SAVE_KEY });
    this.getView().setEnable(isUse,new String[] { CHECKIN_KEY });
  }

  @Override
  public void afterBindData(EventObject e)
  {
    super.afterBindData(e);
  }

  @Override
  public void itemClick(ItemClickEvent evt)
  {
    super.itemClick(evt);
    // Toolbar keys are compared case-insensitively; other items are ignored.
    if (UTAppSettingEdit.CHECKIN_KEY.equalsIgnoreCase(evt.getItemKey())) {
      this.doCheckIn();
    } else if (UTAppSettingEdit.SAVE_KEY.equalsIgnoreCase(evt.getItemKey())) {
      this.doSave();
    }
  }

  private void doSave() {
    // Saving is delegated by clicking the embedded bill's own save button, so the save runs
    // through that bill's save operation rather than through this form.
    BillView appView = (BillView)this.getAppSetView();
    Button btnsave = (Button)appView.getControl("save");
    btnsave.click();
  }

  @Override
  public void treeNodeClick(TreeNodeEvent e)
  {
    String appid = (String)e.getNodeId();
    String userName = null;

    // In git multi-user parallel mode, a missing session user name opens the login dialog and
    // stops here; closedCallBack resumes with the entered name.
    if (UnitTestUtils.isGitManageType() && UnitTestUtils.isGitMultiParallel()){
      userName = SessionManager.getCurrent().get(SMGUSER_NAME);
      if (StringUtils.isBlank(userName)){
        //弹出git用户登录框
        showGitUserLogon(appid);
        return;
      }
    }


    // Cached ids are refreshed on every click, so a later check-in acts on this node.
    updateIdsToCache(appid,userName);
    TreeNode root = UTCacheHelper.getTreeNodeFromPageCache(this, UTAppSettingEdit.ROOT_NODE_CACHE_KEY);
    TreeNode current = root.getTreeNode(appid, 2);
    String type = (String)((Map)current.getData()).get("type");
    if (type.equalsIgnoreCase(CLOUD) || type.equalsIgnoreCase("root"))
    {
      updateBtn(false);
      TreeView tree = this.getControl(UTAppSettingEdit.APP_TREE);
      // Cloud and root clicks expand the node and blank every bill field with editing disabled, so
      // no app's settings stay on screen.
      tree.expand(appid);

      this.updateBillLock(false);
      this.getAppSetView().getModel().setValue("id", null);
      this.getAppSetView().getModel().setValue("responser", null);
      this.getAppSetView().getModel().setValue("svnpath", null);
      this.getAppSetView().getModel().setValue("appid", null);
      this.getAppSetView().getModel().setValue("giturl",null);
      this.getAppSetView().getModel().setValue("gitbranch",null);
      this.getAppSetView().getModel().setValue("gitrootpath",null);
      this.getAppSetView().getModel().setValue("gitrepository",null);
    }
    else if (type.equalsIgnoreCase("app"))
    {
      //加载当前选中应用的配置
      updateBtn(true);
      this.updateBillLock(true);
      navToApp(appid,null);
    }
    // Sends the embedded bill view's updates along with this request, since its model was changed
    // from this plugin.
    this.getView().sendFormAction(this.getAppSetView());
  }

  @Override
  public void treeNodeDoubleClick(TreeNodeEvent e)
  {

  }

  @Override
  public void closedCallBack(ClosedCallBackEvent evt)
  {
    super.closedCallBack(evt);
    // Handles only the git login dialog opened by showGitUserLogon, whose return data is read as a
    // map holding username and appid. A null return does nothing.
    if ("UTAppSettingEditLoginCallBack".equals(evt.getActionId())){
      if (evt.getReturnData() != null){
        Map<String, String> map = (Map<String, String>) evt.getReturnData();
        String username = map.get("username");
        String appId = map.get("appid");

        // Resumes the click made before the login prompt, now for the entered user: ids, buttons,
        // bill lock and the app's settings.
        updateIdsToCache(appId,username);
        navToApp(appId,username);

        this.getView().sendFormAction(this.getAppSetView());
      }
    }
  }

  @Override
  public void propertyChanged(PropertyChangedArgs e)
  {

  }

  @Override
  public void beforeClosed(BeforeClosedEvent e)
  {
    // Drops the cached tree and check-in ids when the page closes.
    UTCacheHelper.removeTreeNodeInPageCache(this, UTAppSettingEdit.ROOT_NODE_CACHE_KEY);
    this.getPageCache().remove(IDS_KEY);
  }

  @Override
  public void search(SearchEnterEvent evt) {
    // Each Enter steps through the matches. A new search text, or an empty match cache, recomputes
    // the match list and resets the index to 0; otherwise the cached list is reused. Example with
    // three matches for the same text: the first three presses focus matches 0, 1 and 2, the
    // fourth shows the search-complete tip and resets the index, and the fifth starts again at
    // match 0.
    String searchText = evt.getText();
    TreeNode rootNode = UTCacheHelper.getTreeNodeFromPageCache(this, UTAppSettingEdit.ROOT_NODE_CACHE_KEY);
    IPageCache pageCache = this.getPageCache();
    // Search state lives in four page-cache entries prefixed with the page id: last text, match
    // list, working list and next index.
    String searchNodesCacheKey = this.getView().getPageId() + "_searchNodes";
    String matchNodesCacheKey = this.getView().getPageId() + "_matchNodes";
    String oldSearchTextCacheKey = this.getView().getPageId() + "_oldSearchText";
    String searchIndexCacheKey = this.getView().getPageId() + "_searchIndex";
    // The new text is stored at once so the next press can tell whether the text changed.
    String oldSearchText = pageCache.get(oldSearchTextCacheKey);
    pageCache.put(oldSearchTextCacheKey, searchText);
    String matchNodesCache = pageCache.get(matchNodesCacheKey);
    List<TreeNode> treeNodes;
    if ((oldSearchText != null && !oldSearchText.equals(searchText)) || StringUtils.isBlank(matchNodesCache)) {
      treeNodes = rootNode.getTreeNodeListByText(new LinkedList(), searchText, 2);
      pageCache.put(matchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
      pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
      pageCache.put(searchIndexCacheKey, String.valueOf(0));
    } else {
      String searchNodesCache = pageCache.get(searchNodesCacheKey);
      if (StringUtils.isBlank(searchNodesCache)) {
        treeNodes = SerializationUtils.fromJsonStringToList(matchNodesCache, TreeNode.class);
      } else {
        treeNodes = SerializationUtils.fromJsonStringToList(searchNodesCache, TreeNode.class);
      }
    }

    // With no match, the search is repeated with a different third argument, its result is cached
    // with index 0, and the not-found tip is shown.
    if (treeNodes.isEmpty()) {
      treeNodes = rootNode.getTreeNodeListByText(new LinkedList(), searchText, 16);
      pageCache.put(matchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
      pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
      pageCache.put(searchIndexCacheKey, String.valueOf(0));
      this.getView().showTipNotification(ResManager.loadKDString("已完成搜索,没有找到搜索项", "UTAppSettingEdit_6", "bos-unittest"));
    } else {
      TreeView treeView = (TreeView)this.getView().getControl(APP_TREE);
      if (StringUtils.isNotEmpty(pageCache.get(searchIndexCacheKey))) {
        int indexCache = Integer.parseInt(pageCache.get(searchIndexCacheKey));
        if (indexCache < treeNodes.size()) {
          // Simulates a click on the current match, reveals its parent and focuses it, then
          // advances the index.
          treeView.treeNodeClick(treeNodes.get(indexCache).getParentid(), treeNodes.get(indexCache).getId());
          treeView.showNode(treeNodes.get(indexCache).getParentid());
          treeView.focusNode(treeNodes.get(indexCache));
          ++indexCache;
          pageCache.put(searchIndexCacheKey, String.valueOf(indexCache));
        } else {
          this.getView().showTipNotification(ResManager.loadKDString("已完成搜索", "UTAppSettingEdit_7", "bos-unittest"));
          pageCache.put(searchIndexCacheKey, String.valueOf(0));
        }
      } else {
        treeView.treeNodeClick(treeNodes.get(0).getParentid(), treeNodes.get(0).getId());
        treeView.showNode(treeNodes.get(0).getParentid());
        treeView.focusNode(treeNodes.get(0));
        pageCache.put(searchIndexCacheKey, String.valueOf(0));
      }

      // The working list is stored back so the next press reuses it.
      pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
    }

  }

  /**
   * Returns true when no login is needed, because parallel mode is off or the session already
   * holds both git user name and password. Otherwise it opens the modal unit_test_svn_login form
   * with the app id and returns false, and closedCallBack continues once that form closes.
   */
  private boolean showGitUserLogon(String appId){
    //如果不是多人并行,则不需要输入用户名和密码
    if (!UnitTestUtils.isGitMultiParallel()){
      return true;
    }
    //判断当前用户是否已经登录
    String username = SessionManager.getCurrent().get(SMGUSER_NAME);
    String password = SessionManager.getCurrent().get("smgpassword");
    if (StringUtils.isNotBlank(username) && StringUtils.isNotBlank(password)){
      return true;
    }

    //弹出git账号输入框
    FormShowParameter parameter = new FormShowParameter();
    parameter.getOpenStyle().setShowType(ShowType.Modal);
    parameter.setFormId("unit_test_svn_login");
    parameter.setCustomParam("type","loginonly");
    parameter.setCustomParam("issave",true);
    parameter.setCustomParam("appid",appId);
    parameter.setCloseCallBack(new CloseCallBack(this, "UTAppSettingEditLoginCallBack"));
    this.getView().showForm(parameter);
    return false;
  }

  /**
   * Fills the embedded bill from the app's stored ut_app_set record and ties the bill to that row.
   * With no record, it blanks the fields but keeps the app id and user name and detaches the bill,
   * so the bill holds a new record for this app.
   */
  private void navToApp(String appId, String userName){
    // Same login guard as treeNodeClick, needed because closedCallBack can call here with a blank
    // name.
    if (StringUtils.isBlank(userName) && UnitTestUtils.isGitManageType() && UnitTestUtils.isGitMultiParallel()){
      userName = SessionManager.getCurrent().get(SMGUSER_NAME);
      if (StringUtils.isBlank(userName)){
        //弹出git用户登录框
        showGitUserLogon(appId);
        return;
      }
    }
    DynamicObject appSetInfo = UnitTestWorkHelper.getAppSetInfo(appId,userName);
    if (null != appSetInfo) {
      String id = appSetInfo.getString("id");
      String responser = appSetInfo.getString("responser");
      String svnpath = appSetInfo.getString("svnpath");

      this.getAppSetView().getModel().setValue("id", id);
      this.getAppSetView().getModel().setValue("responser", responser);
      this.getAppSetView().getModel().setValue("svnpath", svnpath);
      this.getAppSetView().getModel().setValue("appid", appId);

      this.getAppSetView().getModel().setValue("giturl",appSetInfo.getString("giturl"));
      this.getAppSetView().getModel().setValue("gitbranch",appSetInfo.getString("gitbranch"));
      this.getAppSetView().getModel().setValue("gitrootpath",appSetInfo.getString("gitrootpath"));
      this.getAppSetView().getModel().setValue("gitrepository",appSetInfo.getString("gitrepository"));
      this.getAppSetView().getModel().setValue("gitusername",appSetInfo.getString("gitusername"));

      setModelToModifyType(id);
    } else {
      this.getAppSetView().getModel().setValue("id", null);
      this.getAppSetView().getModel().setValue("responser", null);
      this.getAppSetView().getModel().setValue("svnpath", null);
      this.getAppSetView().getModel().setValue("appid", appId);

      this.getAppSetView().getModel().setValue("giturl",null);
      this.getAppSetView().getModel().setValue("gitbranch",null);
      this.getAppSetView().getModel().setValue("gitrootpath",null);
      this.getAppSetView().getModel().setValue("gitrepository",null);
      this.getAppSetView().getModel().setValue("gitusername",userName);

      setModelToNewType();
    }
  }
}
