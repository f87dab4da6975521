/*
 * Backs a dialog that collects version-control credentials and then does one of three things:
 * checks unit-test data into SVN or Git, deletes it there, or only verifies a Git account.
 * afterCreateNewData fills the form from show parameters, the session and per-app settings, and
 * builds one entry row per app id in the mapids parameter. Clicking OK goes through confirm, which
 * picks doWork_svn or doWork_git by the management type and by the deletePageFlag parameter. The
 * "loginonly" type goes to doLogin instead. The page cache carries the "dataset" type, and the
 * pending SVN message, from creation into later clicks and confirm callbacks. Results go back to
 * the parent view as a map, into the session keys smgusername and smgpassword, or to the client as
 * a SAVE_SVN_MSG action.
 */
package kd.bos.designer.unittest;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.baserecordset.AbstractDataSetOperater;
import kd.bos.designer.baserecordset.IDataSetOperater;
import kd.bos.designer.baserecordset.SVNUtil;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.Status;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;

public class UnitTestSVNLoginPlugin extends AbstractFormPlugin
{
     /**
      * Keys of model fields, show parameters and session entries. Many call sites use the same
      * text as literals rather than these constants, so a change here must be made at those
      * literals too.
      */
     private static final String USERNAME = "username";
     private static final String PASSWORD = "password";
     private static final String IS_SAVE = "issave";
     private static final String DATA_SET = "dataset";
     private static final String SMG_USERNAME = "smgusername";
     private static final String SMG_PASSWORD = "smgpassword";
     private static final String SVN_PATH = "svnpath";
     private static final String APP_NUMBER = "appnumber";
     private static final String ANNOTATION = "annotation";
     private static final String ERROR = "error";
     private static final String PREF_FIX = "preffix";
     private static final String SUF_FIX = "suffix";
     private static final String NUMBER = "number";
     private static final String NUMBER_NAME = "numbername";
     private static final String LOCAL_PATH = "localpath";
     /**
      * Name of the client action that stores or clears the saved credentials message.
      */
     private static final String SAVE_SVN_MSG = "SAVE_SVN_MSG";
     private static final String CAP_NAME = "capName";
     private static final String UNIT_TEST_SVN_LOGIN_PLUGIN_7 = "UnitTestSVNLoginPlugin_7";

     private static final Log log = LogFactory.getLog(UnitTestSVNLoginPlugin.class);
     public static final String verSion = "0.1";

     /////////////////////git//////////////////////////////////////
     private String appSVNEntryKey="appsvnentry";
     /**
      * Together with appSVNEntryKey these are the entry grid and its columns, plus
      * custom-parameter keys. appSVNPathFieldKey and appSVNPathParamKey hold the same text, which
      * is why a path written to a row with one key is read back with the other.
      */
     private String appidFieldKey="appid";
     private String gitUrlFieldKey="giturl";
     /**
      * mapids maps each app id to a map that holds at least "appnumber" and "ids".
      * afterCreateNewData reads the first, and the doWork methods read the second.
      */
     private String mapidsParamKey="mapids";
     private String gitRootPathFieldKey="gitrootpath";
     private String appSVNPathFieldKey="appsvnpath";
     private String appSVNPathParamKey="appsvnpath";
     private String bizAppIdParamKey="bizappid";
     private String classNameParamKey="classname";
     /**
      * Key of a non-fatal message in operator results. It is added to the summary instead of
      * stopping the loop.
      */
     private String notificationParamKey="notification";


     /**
      * Registers the OK and cancel buttons so that click receives their events.
      */
     public void initialize()
     {
          addClickListeners(new String[] { "btnok", "btncancel" });
     }

     /**
      * Runs once when the form data is created. In "loginonly" mode it shows only the Git URL.
      * Otherwise it hides the URL, restores the credentials and builds the app rows that the
      * doWork methods later read.
      */
     public void afterCreateNewData(EventObject e)
     {
          // Read up front because each app's path comes either from its Git settings or from its
          // SVN settings, depending on this value.
          boolean isGitManage = UnitTestUtils.isGitManageType();
          String username = (String)getView().getFormShowParameter().getCustomParam("username");
          String password = (String)getView().getFormShowParameter().getCustomParam("password");

          // The flag arrives as a Boolean object. Null means the caller gave no preference, so the
          // checkbox stays unset.
          Object remember = getView().getFormShowParameter().getCustomParam("issave");

          boolean issave = false;
          if (remember != null) {
               issave = ((Boolean)remember).booleanValue();
          }

          // The type parameter selects the mode. Only "loginonly" and "dataset" are acted on in
          // this method.
          String type = (String)getView().getFormShowParameter().getCustomParam("type");

          // Login-only mode needs no app rows and no annotation, so those controls are hidden and
          // the method returns before any credential or row handling.
          if("loginonly".equals(type)){//单纯登录，不进行后续动作
               this.getView().setVisible(Boolean.FALSE, new String[] { this.appSVNEntryKey, "annotation" });
               String appid = (String)getView().getFormShowParameter().getCustomParam(appidFieldKey);
               // A null result means the app has no saved settings. The blank check below then
               // falls back to the common remote URL.
               DynamicObject appSetInfo = UnitTestWorkHelper.getAppSetInfo(appid, null);
               if(appSetInfo !=null){//是否已经配置有git信息
                    Object giturl= appSetInfo.get(gitUrlFieldKey);
                    this.getModel().setValue(gitUrlFieldKey,giturl);
               }
               if(StringUtils.isBlank(this.getModel().getValue(gitUrlFieldKey))){//没有配置，直接获取默认
                    this.getModel().setValue(gitUrlFieldKey, UnitTestUtils.getGitCommonRemoteUrl());
               }
               return;
          }

          // Outside login-only mode the URL field is hidden and made optional, so an empty URL
          // does not stop the form.
          this.getView().setVisible(false, new String[] { this.gitUrlFieldKey });
          ((TextEdit)this.getControl(this.gitUrlFieldKey)).setMustInput(false);


          // For dataset pages the credentials come from the session rather than the parameters,
          // and a stored pair turns on the remember flag. The type is cached because later code
          // reads it from the page cache, not from the show parameter.
          if ("dataset".equals(type)) {

               username = SessionManager.getCurrent().get("smgusername");
               password = SessionManager.getCurrent().get("smgpassword");

               if ((StringUtils.isNotBlank(username)) && (StringUtils.isNotBlank(password))) {
                    issave = true;
               }
               getPageCache().put("type", "dataset");
          }

          if (issave) {
               // Only a true value is written. False leaves the field at its default.
               getModel().setValue("issave", String.valueOf(issave));
          }

          // Both parts must be present; otherwise neither field is filled.
          if ((StringUtils.isNotBlank(username)) && (StringUtils.isNotBlank(password))) {
               getModel().setValue("username", username);
               try{
                    // Stored passwords are kept encoded, so they are decoded for display. If
                    // decoding throws, the error is logged and the value is shown as it was
                    // received.
                    password = Encrypters.decode(password);
               }catch(Exception e1){
                    log.error(e1);
               }
               getModel().setValue("password", password);
          }

          // mapids is used without a null check, so callers outside login-only mode must pass it.
          @SuppressWarnings("unchecked")
          Map<String, Map<String, Object>> appIds = (Map<String, Map<String, Object>>)getView().getFormShowParameter().getCustomParam(this.mapidsParamKey);
          // With an empty map no rows are created, and the doWork methods then report that there
          // is nothing to check in.
          if (appIds.size() > 0) {
               IDataModel model = getModel();
               // Rows are created in one batch and then filled by index i, which follows the map's
               // iteration order. For example, a map iterating app1 then app2 gives row 0 to app1
               // and row 1 to app2.
               model.batchCreateNewEntryRow(this.appSVNEntryKey, appIds.size());
               int i = 0;
               for (Map.Entry<String,Map<String, Object>> entry : appIds.entrySet())
               {
                    String appId = entry.getKey();
                    Map<String, Object> item = entry.getValue();
                    // Settings are looked up for the current user name, which is null when no
                    // credentials were supplied.
                    DynamicObject appSet = UnitTestWorkHelper.getAppSetInfo(appId, username);
                    String path = null;
                    if(isGitManage){
                         // Under Git management a missing setting only shows a tip. The row is
                         // still created with a null path, which doWork_git later reports as an
                         // error.
                         if (appSet == null) {
                              getView().showTipNotification(ResManager.loadKDString("尚未配置git信息，请在[测试平台-相关设置-配置责任人]配置先。", "UnitTestSVNLoginPlugin_12", "bos-unittest", new Object[] {}));
                         } else {
                              path = GitHostingServiceImpl.getGitLocalFullPath2UnitTest(appId,(String)appSet.get("gitrepository"), (String)appSet.get(this.gitRootPathFieldKey));
                         }
                    }else{
                         // Under SVN management a saved svnpath wins. A blank or missing one falls
                         // back to the path that SVNUtil derives from the app id.
                         if (appSet != null) {
                              path = appSet.getString("svnpath");
                         }
                         if (StringUtils.isBlank(path)) {
                              path = SVNUtil.getUnitTestSvnPathByAppId(appId);
                         }
                    }

                    // The app number is copied from the caller's map entry, not from the stored
                    // settings.
                    model.setValue("appnumber", item.get("appnumber"), i);
                    model.setValue(this.appSVNPathFieldKey, path, i);
                    model.setValue(this.appidFieldKey, appId, i);
                    i++;
               }
          }
     }

     public void click(EventObject evt)
     {
          // The control key is lower-cased so that matching does not depend on its case.
          String key = ((Control)evt.getSource()).getKey().toLowerCase();
         if ("btnok".equals(key))
          {
               // The mode is read again from the show parameter here, because the page cache holds
               // only "dataset".
               String type = (String)getView().getFormShowParameter().getCustomParam("type");
               // Login-only dialogs validate the account and return to the parent without any
               // check-in or delete.
               if("loginonly".equals(type)){
                    doLogin();
                    return;
               }

               try
               {
                    // Exceptions of the listed kinds that escape confirm are only logged with
                    // their message.
                    confirm();
               }
               catch (ClassNotFoundException | NoSuchMethodException | SecurityException | InstantiationException
                     | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                    log.error(e.getMessage());
               }
          }
          else if ("btncancel".equals(key))
          {
               // Cancel closes the dialog without returning data to the parent.
               cancel();
          }
     }

     /**
      * Chooses the operation code passed to the doWork methods: 1 when the deletePageFlag
      * parameter is true, 0 otherwise. Each code goes to the Git or the SVN variant according to
      * the management type.
      */
     private void confirm() throws ClassNotFoundException, NoSuchMethodException, SecurityException,
                                        InstantiationException, IllegalAccessException,
                                        IllegalArgumentException, InvocationTargetException
     {
          boolean isGitManage = UnitTestUtils.isGitManageType();
          Object delete = getView().getFormShowParameter().getCustomParam("deletePageFlag");
          boolean deletePageFlag = false;
          // A missing flag means a check-in rather than a delete.
          if (delete != null) {
               deletePageFlag = ((Boolean)delete).booleanValue();
          }
          if (deletePageFlag){
               if(isGitManage){
                    doWork_git(1);
               }else{
                    doWork_svn(1);
               }
          }else{
               if(isGitManage){
                    doWork_git(0);
               }else{
                    doWork_svn(0);
               }
          }
     }

     /**
      * Deletes through SVN using a single app's connection data, taken from bizAppId instead of
      * the entry rows. It then reports back the same way as the delete branch of doWork_svn.
      */
     private void delete()
     {
          IDataModel model = getModel();
          String username = (String)model.getValue("username");
          String password = (String)model.getValue("password");

          // The encoded form is the one that goes into svnMsg and, later, into the session.
          password = Encrypters.encode(password);
          String annotation = (String)model.getValue("annotation");
          // The remember field is read as a Boolean and unboxed, so it must hold a value.
          boolean isSave = ((Boolean)model.getValue("issave")).booleanValue();
          if (StringUtils.isBlank(username)) {
               getView().showTipNotification(getBlankUserNameTips());
               return;
          }

          if (StringUtils.isBlank(password)) {
               getView().showTipNotification(ResManager.loadKDString("密码不能为空", "UnitTestSVNLoginPlugin_2", "bos-unittest", new Object[0]));
               return;
          }

          String bizAppId = (String)getView().getFormShowParameter().getCustomParam(this.bizAppIdParamKey);

          SVNUtil svnUtil = new SVNUtil();
          JSONObject svnMsg = svnUtil.getUnitTestSVNMsgByAppId(bizAppId);

          // An "error" key in the returned connection data stops the delete and shows that text.
          if (svnMsg.get("error") != null) {
               getView().showErrorNotification(svnMsg.get("error").toString());
               return;
          }

          svnMsg.put("username", username);
          svnMsg.put("password", password);
          svnMsg.put("annotation", annotation);
          svnMsg.put("preffix", getView().getFormShowParameter().getCustomParam("preffix"));
          svnMsg.put("suffix", getView().getFormShowParameter().getCustomParam("suffix"));
          svnMsg.put("number", getView().getFormShowParameter().getCustomParam("number"));
          svnMsg.put("numbername", getView().getFormShowParameter().getCustomParam("numbername"));

          JSONObject checkInMsg = new JSONObject();
          String type = this.getPageCache().get("type");
          // Dataset pages delete records by the ids parameter through AbstractDataSetOperater.
          // Other pages delete the forms listed in the "forms" parameter. Both parameters are
          // parsed from their string form as JSON arrays.
          if ((type != null) && ("dataset".equals(type))) {
               JSONArray ids = JSONArray.parseArray(getView().getFormShowParameter().getCustomParam("ids").toString());
               svnMsg.put("ids", ids);
               String number = (String)getView().getFormShowParameter().getCustomParam("number");

               IDataSetOperater dbOperator = new AbstractDataSetOperater(number, svnMsg);
               checkInMsg = dbOperator.deleteBaseDataFromSvnWithIds();
          } else {
               JSONArray forms = (JSONArray)JSONArray.parse(getView().getFormShowParameter().getCustomParam("forms").toString());
               checkInMsg = svnUtil.delete(svnMsg, forms);
          }

          // A failure is not shown here. The text goes to the parent under "msg" and the dialog
          // closes.
          if (checkInMsg.get("error") != null) {
               String msg = (String)checkInMsg.get("error");
               Map<String, Object> map = new HashMap<String, Object>();
               map.put("msg", msg);
               getView().returnDataToParent(map);
               getView().close();
          } else {
               Map<String, Object> map = new HashMap<String, Object>();
               map.put("success", getSuccessfullyDeleteTips());
               // Script pages keep the credentials in the session. Every other page sends svnMsg
               // to the client as SAVE_SVN_MSG: without the local and SVN paths when remembering,
               // or emptied down to a blank user name and password when not.
               if ((type != null) && (isScriptType(type))) {
                    if (isSave) {
                         SessionManager.getCurrent().put("smgusername", username);
                         SessionManager.getCurrent().put("smgpassword", password);
                    } else {
                         SessionManager.getCurrent().put("smgusername", "");
                         SessionManager.getCurrent().put("smgpassword", "");
                    }
               }else{

                    if (isSave) {
                         svnMsg.remove("localpath");
                         svnMsg.remove("svnpath");

                         getView().getService(IClientViewProxy.class).addAction("SAVE_SVN_MSG", svnMsg);
                    } else {
                         svnMsg.clear();
                         svnMsg.put("username", "");
                         svnMsg.put("password", "");

                         getView().getService(IClientViewProxy.class).addAction("SAVE_SVN_MSG", svnMsg);
                    }
               }

               getView().returnDataToParent(map);
               getView().close();
          }
     }

     /**
      * Runs the SVN side. It validates the credentials and annotation, builds one message per
      * entry row, then commits each app's data when iType is 0 and deletes it for any other value.
      * All row errors are gathered first, so nothing is sent unless every row has a path.
      */
     @SuppressWarnings("all")
     private void doWork_svn(int iType) throws ClassNotFoundException, NoSuchMethodException, SecurityException,
                                                   InstantiationException, IllegalAccessException,
                                                   IllegalArgumentException, InvocationTargetException
{
          IDataModel model = getModel();
          String username = (String)model.getValue("username");
          String password = (String)model.getValue("password");
          String annotation = (String)model.getValue("annotation");
          // Unboxed directly, so the remember field must hold a Boolean.
          boolean isSave = ((Boolean)model.getValue("issave")).booleanValue();
          if (StringUtils.isBlank(username)) {
               getView().showTipNotification(getBlankUserNameTips());
               return;
          }
          if (StringUtils.isBlank(password)) {
               getView().showTipNotification(getBlankPassWordTips());
               return;
          }
          // The annotation is required for both check-in and delete.
          if (StringUtils.isBlank(annotation)) {
               getView().showTipNotification(ResManager.loadKDString("注释不能为空", "UnitTestSVNLoginPlugin_5", "bos-unittest", new Object[0]));
               return;
          }
          // Encoded once here. The encoded value goes into every message and, through
          // saveUserName, into the session.
          password = Encrypters.encode(password);

          String bizAppId = (String)getView().getFormShowParameter().getCustomParam(this.bizAppIdParamKey);
          String capName = (String)getView().getFormShowParameter().getCustomParam("capName");
          SVNUtil svnUtil = new SVNUtil();

          // Each row holds an app's path, number and id, as written by afterCreateNewData.
          DynamicObjectCollection checkInfoCollect = getModel().getEntryEntity(this.appSVNEntryKey);

          List<String> lstError = new ArrayList<String>();
          // An empty grid is reported as an error. Because of this and the blank-path check, the
          // later lstSvnMsg.get(0) calls always find an element.
          if(checkInfoCollect.size()<=0){
               String err = ResManager.loadKDString("签入内容为空\r\n", "UnitTestSVNLoginPlugin_6", "bos-unittest", new Object[] {});
               lstError.add(err);
          }
          List<JSONObject> lstSvnMsg = new ArrayList<JSONObject>();
          for(DynamicObject checkInfo : checkInfoCollect){
               String path = checkInfo.getString(this.appSVNPathParamKey);
               String number = checkInfo.getString(APP_NUMBER);
               String appid = checkInfo.getString(this.appidFieldKey);

               // A blank path skips the row but records an error, so the whole operation stops
               // after the loop.
               if (StringUtils.isBlank(path)) {
                    String err = ResManager.loadKDString("应用(", "UnitTestSVNLoginPlugin_7", "bos-unittest", new Object[] {})
                              + number + ResManager.loadKDString(")的SVN路径为空\r\n", "UnitTestSVNLoginPlugin_8", "bos-unittest", new Object[] {});
                    lstError.add(err);
                    continue;
               }
               // Builds the app's SVN connection data from its path and number. The app id, the
               // ids from mapids and the app number are then added, so each message carries
               // everything the later steps need.
               JSONObject svnMsg = svnUtil.getUnitTestSVNMsgByAppId(path, number);
               svnMsg.put(this.appidFieldKey, appid);
               @SuppressWarnings("unchecked")
               Map<String, Map<String, Object>> mapids = (Map<String, Map<String, Object>>)getView().getFormShowParameter().getCustomParam(this.mapidsParamKey);
               // The row's app id must be a key of mapids, because its value map is read without a
               // check.
               List ids = (List)((Map)mapids.get(appid)).get("ids");
               svnMsg.put("ids", ids);
               svnMsg.put(APP_NUMBER, number);
               lstSvnMsg.add(svnMsg);
          }
          if(lstError.size()>0){
               // All errors are shown together. For example, two blank paths give one notification
               // of the form "[msg1, msg2]".
               getView().showErrorNotification(lstError.toString());
               return;
          }

          List<String> lstCommitInfo = new ArrayList<String>();

          // Check-in branch. Each message receives the credentials, annotation, capName, prefix
          // and suffix before its app is processed.
          if (iType == 0)
          {
               try{
                    for(JSONObject svnMsg:lstSvnMsg){
                         svnMsg.put("username", username);
                         svnMsg.put("password", password);
                         svnMsg.put("annotation", annotation);
                         svnMsg.put(this.CAP_NAME, capName);
                         svnMsg.put("preffix", getView().getFormShowParameter().getCustomParam("preffix"));
                         svnMsg.put("suffix", getView().getFormShowParameter().getCustomParam("suffix"));
                         JSONObject workMsg = new JSONObject();
                         String type = getPageCache().get("type");
                         // Only dataset pages run an operator. For other types workMsg stays
                         // empty, and the app falls through to the success message below.
                         if ("dataset".equals(type)) {

                              String number = (String)getView().getFormShowParameter().getCustomParam("number");
                              String classname = (String)getView().getFormShowParameter().getCustomParam(classNameParamKey);
                              if(StringUtils.isBlank(classname)){
                                   // The default class is used when no classname parameter is
                                   // given. Any class used must implement IDataSetOperater and
                                   // have a public constructor taking (String, JSONObject), since
                                   // getConstructor finds only public constructors.
                                   classname = getDefaultDataSetClassName();
                              }
                              Class cls = loadDataSetOperaterClass(classname);
                              @SuppressWarnings("rawtypes")
                              Class[] parameterTypes = { String.class, JSONObject.class };

                              @SuppressWarnings("unchecked")
                              Constructor constructor = cls.getConstructor(parameterTypes);
                              Object[] parameters = { number, svnMsg };

                              IDataSetOperater dbOperator = (IDataSetOperater)constructor.newInstance(parameters);
                              // The operator's result decides the outcome: "error", a
                              // notification, "NOPATH", or success.
                              workMsg = dbOperator.commitBaseDataToSvn();
                         }

                         String msg = "";
                         // An error stops all remaining apps and shows the lines collected so far
                         // plus this one. The dialog stays open.
                         if (workMsg.get("error") != null) {
                              msg = ResManager.loadKDString("应用(", "UnitTestSVNLoginPlugin_7", "bos-unittest", new Object[] {}) + svnMsg.get(this.APP_NUMBER) + ")：" + workMsg.get("error") + "";
                              lstCommitInfo.add(msg);
                              getView().showErrorNotification(lstCommitInfo.toString());
                              return;
                         }else if(workMsg.get(this.notificationParamKey) !=null){
                              msg = ResManager.loadKDString("应用(", "UnitTestSVNLoginPlugin_7", "bos-unittest", new Object[] {}) + svnMsg.get(this.APP_NUMBER) + ")：" + workMsg.get(this.notificationParamKey)+"";
                              lstCommitInfo.add(msg);
                              saveUserName(type, isSave, username, password, svnMsg);
                              continue;
                         } else if (workMsg.get("NOPATH") != null) {
                              saveUserName(type, isSave, username, password, svnMsg);
                              getPageCache().put("svnMsg", svnMsg.toJSONString());
                              getPageCache().put("bizAppId", bizAppId);
                              getView().showConfirm(ResManager.loadKDString("SVN路径不存在，是否创建?", "UnitTestSVNLoginPlugin_9", "bos-unittest", new Object[] {}), MessageBoxOptions.YesNo, new ConfirmCallBackListener("CreateSvnPathCallBack"));


                              return;
                         }else{
                              //应用ID：XXX签入成功
                              msg = ResManager.loadKDString("应用(", "UnitTestSVNLoginPlugin_7", "bos-unittest", new Object[] {}) + svnMsg.get(this.APP_NUMBER) + getSuccessfullyCommitTips();
                              // Success lines end with getSuccessfullyCommitTips, which supplies
                              // the closing parenthesis after the app number.
                              lstCommitInfo.add(msg);
                              saveUserName(type, isSave, username, password, svnMsg);
                         }
                    }

                    // Reached only when every app was processed without an error or a missing
                    // path. The dialog closes and the per-app lines are shown, joined with CRLF.
                    getView().close();
                    StringBuilder showMsg = new StringBuilder();
                    for(String commitInfo:lstCommitInfo){
                         showMsg.append(commitInfo).append("\r\n");
                    }

                    getView().showMessage(ResManager.loadKDString("签入成功", "UnitTestSVNLoginPlugin_11", "bos-unittest", new Object[] {}), showMsg.toString(),
                                      MessageTypes.Default);
                    return;
               }catch(Exception e){
                    log.info(e.getMessage());
                    getView().showErrorNotification(e.getMessage() == null ? e.toString() : e.getMessage());
               }finally{
                    // Runs on every exit from the try, including the early returns, and removes
                    // each app's local working directory. That directory is the local path with
                    // the trailing app number cut off. For example, localPath "/tmp/ut/APP1" with
                    // number "APP1" gives "/tmp/ut/", so localPath must end with the number.
                    for(JSONObject svnMsg:lstSvnMsg){
                         //删除目录
                         String localPath = (String)svnMsg.get(this.LOCAL_PATH);
                         String number = (String)svnMsg.get(this.APP_NUMBER);
                         String delPath = localPath.substring(0, localPath.length() - number.length());
                         svnUtil.delUnittestFile(new File(delPath));
                    }
               }
          }
          else
          {
               // Delete branch. The first error from any app is returned to the parent and the
               // dialog closes, so later apps are not processed.
               String type = getPageCache().get("type");

               for(JSONObject svnMsg:lstSvnMsg){
                    svnMsg.put("username", username);
                    svnMsg.put("password", password);
                    svnMsg.put("annotation", annotation);
                    svnMsg.put(this.CAP_NAME, capName);
                    svnMsg.put("preffix", getView().getFormShowParameter().getCustomParam("preffix"));
                    svnMsg.put("suffix", getView().getFormShowParameter().getCustomParam("suffix"));
                    // Only the delete branch adds number and numbername to each message.
                    svnMsg.put(this.NUMBER, getView().getFormShowParameter().getCustomParam(this.NUMBER));
                    svnMsg.put(this.NUMBER_NAME, getView().getFormShowParameter().getCustomParam(this.NUMBER_NAME));

                    JSONObject workMsg;
                    // Dataset pages delete records by their ids with AbstractDataSetOperater
                    // directly, so the classname parameter plays no part here. Other pages delete
                    // the forms listed in the "forms" parameter.
                    if ("dataset".equals(type)) {
                         String number = (String)getView().getFormShowParameter().getCustomParam("number");
                         IDataSetOperater dbOperator = new AbstractDataSetOperater(number, svnMsg);
                         workMsg = dbOperator.deleteBaseDataFromSvnWithIds();
                    } else {
                         JSONArray forms = (JSONArray)JSONArray.parse(getView().getFormShowParameter().getCustomParam("forms").toString());
                         workMsg = svnUtil.delete(svnMsg, forms);
                    }
                    String msg = "";
                    if(workMsg.get("error") !=null){
                         msg = ResManager.loadKDString("应用(", "UnitTestSVNLoginPlugin_7", "bos-unittest", new Object[] {}) + svnMsg.get(this.APP_NUMBER) + ")：" + workMsg.get("error") + "";
                         Map<String, Object> map = new HashMap<String, Object>();
                         map.put("msg", msg);
                         getView().returnDataToParent(map);
                         getView().close();
                         return;
                    }

               }

               // Reached only when every app was deleted without an error.
               Map<String, Object> map = new HashMap<String, Object>();
               map.put("success", getSuccessfullyDeleteTips());
               if ((type != null) && (isScriptType(type))) {
                    if (isSave) {
                         SessionManager.getCurrent().put("smgusername", username);
                         SessionManager.getCurrent().put("smgpassword", password);
                    } else {
                         SessionManager.getCurrent().put("smgusername", "");
                         SessionManager.getCurrent().put("smgpassword", "");
                    }
               }else{

                    if (isSave) {
                         // Only the first app's message is sent to the client, and it is modified
                         // in place.
                         lstSvnMsg.get(0).remove("localpath");
                         lstSvnMsg.get(0).remove("svnpath");

                         getView().getService(IClientViewProxy.class).addAction("SAVE_SVN_MSG", lstSvnMsg.get(0));
                    } else {
                         lstSvnMsg.get(0).clear();
                         lstSvnMsg.get(0).put("username", "");
                         lstSvnMsg.get(0).put("password", "");

                         getView().getService(IClientViewProxy.class).addAction("SAVE_SVN_MSG", lstSvnMsg.get(0));
                    }
               }

               getView().returnDataToParent(map);
               getView().close();
          }
     }

     /**
      * Git counterpart of doWork_svn, with the same validation and row checks. Each message holds
      * the local path instead of SVN connection data, and the work is an export into the local
      * clone followed by commit and push. Only dataset pages do any Git work; for other types the
      * loops pass over every app.
      */
     @SuppressWarnings("all")
     private void doWork_git(int iType) throws ClassNotFoundException, NoSuchMethodException, SecurityException,
                                                         InstantiationException, IllegalAccessException,
                                                         IllegalArgumentException, InvocationTargetException
     {
          IDataModel model = getModel();
          String username = (String)model.getValue("username");
          String password = (String)model.getValue("password");
          String annotation = (String)model.getValue("annotation");
          // Unboxed directly, so the remember field must hold a Boolean.
          boolean isSave = ((Boolean)model.getValue("issave")).booleanValue();
          if (StringUtils.isBlank(username)) {
               getView().showTipNotification(getBlankUserNameTips());
               return;
          }
          if (StringUtils.isBlank(password)) {
               getView().showTipNotification(getBlankPassWordTips());
               return;
          }
          if (StringUtils.isBlank(annotation)) {
               getView().showTipNotification(ResManager.loadKDString("注释不能为空", "UnitTestSVNLoginPlugin_5", "bos-unittest", new Object[0]));
               return;
          }

          String bizAppId = (String)getView().getFormShowParameter().getCustomParam(this.bizAppIdParamKey);
          String capName = (String)getView().getFormShowParameter().getCustomParam("capName");

          DynamicObjectCollection checkInfoCollect = getModel().getEntryEntity(this.appSVNEntryKey);

          List<String> lstError = new ArrayList<String>();
          if(checkInfoCollect.size()<=0){
               String err = ResManager.loadKDString("签入内容为空\r\n", "UnitTestSVNLoginPlugin_6", "bos-unittest", new Object[] {});
               lstError.add(err);
          }
          List<JSONObject> lstGitMsg = new ArrayList<JSONObject>();
          for(DynamicObject checkInfo : checkInfoCollect){
               String path = checkInfo.getString(this.appSVNPathParamKey);
               String number = checkInfo.getString(APP_NUMBER);
               String appid = checkInfo.getString(this.appidFieldKey);

               // Blank paths here come, for example, from apps with no Git settings, as set up in
               // afterCreateNewData.
               if (StringUtils.isBlank(path)) {
                    String err = ResManager.loadKDString("应用(", "UnitTestSVNLoginPlugin_7", "bos-unittest", new Object[] {})
                              + number + ResManager.loadKDString(")的路径为空\r\n", "UnitTestSVNLoginPlugin_8", "bos-unittest", new Object[] {});
                    lstError.add(err);
                    continue;
               }

               // Unlike the SVN variant, nothing is fetched per app at this stage. The app's Git
               // settings are read later, inside the work loop.
               JSONObject gitMsg = new JSONObject();
               gitMsg.put(this.appidFieldKey, appid);
               @SuppressWarnings("unchecked")
               Map<String, Map<String, Object>> mapids = (Map<String, Map<String, Object>>)getView().getFormShowParameter().getCustomParam(this.mapidsParamKey);
               List ids = (List)((Map)mapids.get(appid)).get("ids");
               gitMsg.put("ids", ids);
               gitMsg.put(APP_NUMBER, number);
               // The local path that the operator exports into.
               gitMsg.put("path", path);
               lstGitMsg.add(gitMsg);
          }
         if(lstError.size()>0){
               getView().showErrorNotification(lstError.toString());
               return;
          }

          List<String> lstCommitInfo = new ArrayList<String>();

          if (iType == 0)
          {
               try{
                    for(JSONObject gitMsg:lstGitMsg){
                         gitMsg.put("username", username);
                         // The password goes into the message, and to the Git calls, as it was
                         // typed.
                         gitMsg.put("password", password);
                         gitMsg.put("annotation", annotation);
                         gitMsg.put(this.CAP_NAME, capName);
                         gitMsg.put("preffix", getView().getFormShowParameter().getCustomParam("preffix"));
                         gitMsg.put("suffix", getView().getFormShowParameter().getCustomParam("suffix"));
                         JSONObject workMsg = new JSONObject();
                         String type = getPageCache().get("type");
                         if ("dataset".equals(type)) {

                              // Declared outside the try so that the finally block can close the
                              // repository on every exit.
                              org.eclipse.jgit.api.Git git = null;
                              try{
                                   String appId = (String)gitMsg.get(this.appidFieldKey);
                                   String path = (String)gitMsg.get("path");
                                   // The settings record is read without a null check, so each app
                                   // reaching here needs saved Git settings. A missing record ends
                                   // in the catch below.
                                   DynamicObject appSet = UnitTestWorkHelper.getAppSetInfo(appId, username);
                                   // The URL, branch, root path and repository folder all come
                                   // from the app's saved settings. personalGitRepository is the
                                   // folder that holds the .git directory.
                                   String gitUrl = (String)appSet.get(this.gitUrlFieldKey);
                                   String gitBranch = (String)appSet.get("gitbranch");
                                   String gitRootpath = (String)appSet.get(this.gitRootPathFieldKey);
                                   String gitRepository = (String)appSet.get("gitrepository");
                                   String personalGitRepository = gitRepository;
                                   File repPath = new File(gitRepository);
                                   // The repository folder must already exist. Only its .git
                                   // directory is created, by cloning.
                                   if (!repPath.exists()) {
                                        getView().showMessage(ResManager.loadKDString("本地仓库地址不存在", "GitOperationUtil_40", "bos-devportal-business", new Object[]{}));
                                        return;
                                   }

                                   String gitDirPath = personalGitRepository + File.separator
                                                                     + ".git";
                                   File gitFile = new File(gitDirPath);
                                   boolean justClone =false;
                                   // No .git folder means no clone yet, so the repository is
                                   // cloned into the folder and the later pull is skipped. A
                                   // "noPermission" result stops the whole operation with a
                                   // message.
                                   if (!gitFile.exists()) {
                                        String ret = GitHostingServiceImpl.cloneRepository(gitUrl, personalGitRepository, gitBranch, gitRootpath,
                                                                                  username, password);
                                        justClone=true;
                                        if("noPermission".equals(ret)){
                                             getView().showMessage(ResManager.loadKDString("没有权限，请添加权限后再试！", "BizPageOperationUtil_0", "bos-devportal-business", new Object[] {}));
                                             return;
                                        }
                                   }
                                   // Opens the .git directory itself. The handle must be closed,
                                   // which the finally block does.
                                   git = Git.open(gitFile);
                                   Repository repository = git.getRepository();
                                   String branchName = repository.getBranch();
                                   // A blank configured branch keeps whatever branch is checked
                                   // out. Otherwise the configured branch, compared without regard
                                   // to case, is checked out, and it is created from
                                   // origin/<branch> when no local branch has that name.
                                   if ((!StringUtils.isBlank(gitBranch)) && (!gitBranch.equalsIgnoreCase(branchName))) {
                                        if (branchNameExist(git, gitBranch)) {
                                             git.checkout().setCreateBranch(false).setName(gitBranch).call();
                                        } else {
                                             git.checkout().setCreateBranch(true).setName(gitBranch).setStartPoint("origin/" + gitBranch)
                                               .call();
                                        }
                                   }
                                   if(!justClone){//如果是clone刚拉下来的，不用再次pull
                                        // The pull runs before the conflict check, so conflicts
                                        // brought in by the pull are found before anything is
                                        // exported.
                                        GitHostingServiceImpl.pull(gitUrl, personalGitRepository, gitBranch, gitRootpath, username, password);
                                   }
                                   Status status = git.status().call();
                                   Set<String> conflictSet=status.getConflicting();
                                   JSONArray arr = new JSONArray();
                                   arr.addAll(conflictSet);
                                   // Any conflicting paths stop the operation and offer to go and
                                   // resolve them. Nothing is exported or committed.
                                   if(!conflictSet.isEmpty()){
                                        getView().showConfirm(ResManager.loadKDString("当前仓库存在冲突，是否前往解决冲突？", "GitOperationUtil_27", "bos-devportal-business", new Object[] {}), MessageBoxOptions.YesNo, new ConfirmCallBackListener("gitConflictCallBack"));
                                        return;
                                   }


                                   // Credentials are saved to the session before the export, so
                                   // they stay saved even if the export or push fails later.
                                   saveUserName(type, isSave, username, password, gitMsg);

                                   // The operator gets the page's number parameter, not the app
                                   // number, together with this app's message.
                                   String number = (String)this.getView().getFormShowParameter().getCustomParam("number");
                                   String classname = (String)this.getView().getFormShowParameter().getCustomParam(classNameParamKey);
                                   if(StringUtils.isBlank(classname)){
                                        classname = getDefaultDataSetClassName();
                                   }
                                   Class cls = loadDataSetOperaterClass(classname);
                                   @SuppressWarnings("rawtypes")
                                   Class[] parameterTypes = { String.class, JSONObject.class };

                                   @SuppressWarnings("unchecked")
                                   Constructor constructor = cls.getConstructor(parameterTypes);
                                   Object[] parameters = { number, gitMsg };

                                   IDataSetOperater dbOperator = (IDataSetOperater)constructor.newInstance(parameters);

                                   // Exports the app's data into its local path. The result may
                                   // carry "error", a notification, and "flist", the list of
                                   // written files.
                                   JSONObject expMsg=dbOperator.expBaseData(path);

                                   String msg = "";
                                   if (expMsg.get("error") != null) {
                                        msg = ResManager.loadKDString("应用(", "UnitTestSVNLoginPlugin_7", "bos-unittest", new Object[] {}) + gitMsg.get(this.APP_NUMBER) + ")：" + expMsg.get("error") + "";
                                        lstCommitInfo.add(msg);
                                        getView().showErrorNotification(lstCommitInfo.toString());
                                        return;
                                   }else if(expMsg.get(this.notificationParamKey) !=null){
                                        msg = ResManager.loadKDString("应用(", "UnitTestSVNLoginPlugin_7", "bos-unittest", new Object[] {}) + gitMsg.get(this.APP_NUMBER) + ")：" + expMsg.get(this.notificationParamKey)+"";
                                        lstCommitInfo.add(msg);
                                   }

                                   List<String> fileNames =new ArrayList<String>();
                                   // The result must contain flist, because the list is used
                                   // without a null check.
                                   List<String> filePathList =(List<String>)expMsg.get("flist");
                                   // An app whose export wrote no files is skipped without a
                                   // commit. Its notification line, if any, stays in the summary.
                                   if(filePathList.isEmpty()){//导出文件列表为空，不用签入
                                        continue;
                                   }
                                   // Reduces each path to its last segment: slashes become
                                   // backslashes, and the regex "\\\\" splits on a single
                                   // backslash. For example, "data/ut/a.json" becomes "a.json".
                                   for (String mapfile : filePathList)
                                   {
                                        String []split = mapfile.replace('/','\\').split("\\\\");
                                        String fileName = split[split.length-1];
                                        fileNames.add(fileName);
                                   }
                                   // Result codes: "success_commitandpush" adds a success line;
                                   // "nochange" is recorded and the loop continues; any other text
                                   // is shown as an error and stops the remaining apps.
                                   String msgCp= GitHostingServiceImpl.commitAndPush(personalGitRepository,  username,
                                                        password, annotation, fileNames);
                                   if("success_commitandpush".equals(msgCp)){
                                        msg = ResManager.loadKDString("应用(", "UnitTestSVNLoginPlugin_7", "bos-unittest", new Object[] {}) + gitMsg.get(this.APP_NUMBER) + getSuccessfullyCommitTips();
                                        lstCommitInfo.add(msg);
                                   }else{
                                        lstCommitInfo.add(msgCp);
                                        if(!"nochange".equals(msgCp)){
                                             getView().showErrorNotification(lstCommitInfo.toString());
                                             return;
                                        }
                                   }

                              }catch (Exception e2){
                                   // Any failure for this app is shown and ends the method. A
                                   // message containing "cannot be resolved", such as a failed
                                   // checkout from origin/<branch>, is replaced with a hint to
                                   // check the configured remote branch.
                                   String sError = e2.getMessage() == null ? e2.toString() : e2.getMessage();
                                   if(sError.contains("cannot be resolved")){
                                        sError = "检查配置的[Git远程分支]在远程仓库中是否存在？";
                                   }
                                   getView().showErrorNotification(sError);
                                   return;
                              }finally {
                                   if(git!=null){
                                        // Closed on every path out of the try, including returns
                                        // and caught errors.
                                        git.close();
                                   }
                              }

                         }
                    }


                         // Reached after every app has passed. Closes the dialog and shows the
                         // collected lines.
                         getView().close();
                         StringBuilder showMsg = new StringBuilder();
                         for(String commitInfo:lstCommitInfo){
                              showMsg.append(commitInfo).append("\r\n");
                         }

                         getView().showMessage(ResManager.loadKDString("签入成功", "UnitTestSVNLoginPlugin_11", "bos-unittest", new Object[] {}), showMsg.toString(),
                                           MessageTypes.Default);
                         return;

               }catch(Exception e){
                    // Errors that escape the loop are only logged.
                    log.error(e);
               }
               return;
          }
          else
          {
               // Delete branch. The repository setup matches the check-in branch, except that the
               // folder's existence is not checked first, the clone's return value is not used,
               // and there is no pull.
               String type = getPageCache().get("type");

               for(JSONObject gitMsg:lstGitMsg){
                    gitMsg.put("username", username);
                    gitMsg.put("password", password);
                    gitMsg.put("annotation", annotation);
                    gitMsg.put(this.CAP_NAME, capName);
                    gitMsg.put("preffix", getView().getFormShowParameter().getCustomParam("preffix"));
                    gitMsg.put("suffix", getView().getFormShowParameter().getCustomParam("suffix"));
                    gitMsg.put(this.NUMBER, getView().getFormShowParameter().getCustomParam(this.NUMBER));
                    gitMsg.put(this.NUMBER_NAME, getView().getFormShowParameter().getCustomParam(this.NUMBER_NAME));

                    JSONObject workMsg = new JSONObject();
                    if ("dataset".equals(type)) {

                         org.eclipse.jgit.api.Git git = null;
                         try{
                              String appId = (String)gitMsg.get(this.appidFieldKey);
                              String path = (String)gitMsg.get("path");
                              DynamicObject appSet = UnitTestWorkHelper.getAppSetInfo(appId, username);
                              String gitUrl = (String)appSet.get(this.gitUrlFieldKey);
                              String gitBranch = (String)appSet.get("gitbranch");
                              String gitRootpath = (String)appSet.get(this.gitRootPathFieldKey);
                              String gitRepository = (String)appSet.get("gitrepository");
                              String personalGitRepository = gitRepository;


                              String gitDirPath = personalGitRepository + File.separator
                                                                + ".git";
                              File gitFile = new File(gitDirPath);
                              if (!gitFile.exists()) {
                                   GitHostingServiceImpl.cloneRepository(gitUrl, personalGitRepository, gitBranch, gitRootpath,
                                                                             username, password);
                              }
                              git = Git.open(gitFile);
                              Repository repository = git.getRepository();
                              String branchName = repository.getBranch();
                              if ((!StringUtils.isBlank(gitBranch)) && (!gitBranch.equalsIgnoreCase(branchName))) {
                                   if (branchNameExist(git, gitBranch)) {
                                        git.checkout().setCreateBranch(false).setName(gitBranch).call();
                                   } else {
                                        git.checkout().setCreateBranch(true).setName(gitBranch).setStartPoint("origin/" + gitBranch)
                                          .call();
                                   }
                              }
                              Status status = git.status().call();
                              Set<String> conflictSet=status.getConflicting();
                              if(!conflictSet.isEmpty()){
                                   getView().showConfirm(ResManager.loadKDString("当前仓库存在冲突，是否前往解决冲突？", "GitOperationUtil_27", "bos-devportal-business", new Object[] {}), MessageBoxOptions.YesNo, new ConfirmCallBackListener("gitConflictCallBack"));
                                   return;
                              }

                              // Same reflective construction as in the check-in branch, with the
                              // page number and this app's message.
                              String number = (String)this.getView().getFormShowParameter().getCustomParam("number");
                              String classname = (String)this.getView().getFormShowParameter().getCustomParam(classNameParamKey);
                              if(StringUtils.isBlank(classname)){
                                   classname = getDefaultDataSetClassName();
                              }
                              Class cls = loadDataSetOperaterClass(classname);
                              @SuppressWarnings("rawtypes")
                              Class[] parameterTypes = { String.class, JSONObject.class };

                              @SuppressWarnings("unchecked")
                              Constructor constructor = cls.getConstructor(parameterTypes);
                              Object[] parameters = { number, gitMsg };

                              IDataSetOperater dbOperator = (IDataSetOperater)constructor.newInstance(parameters);

                              // Exports first. The files listed in flist are then removed from
                              // disk, and their names are passed to commitAndPush.
                              JSONObject expMsg=dbOperator.expBaseData(path);

                              String msg = "";
                              if (expMsg.get("error") != null) {
                                   msg = ResManager.loadKDString("应用(", "UnitTestSVNLoginPlugin_7", "bos-unittest", new Object[] {}) + gitMsg.get(this.APP_NUMBER) + ")：" + expMsg.get("error") + "";
                                   lstCommitInfo.add(msg);
                                   getView().showErrorNotification(lstCommitInfo.toString());
                                   return;
                              }else if(expMsg.get(this.notificationParamKey) !=null){
                                   msg = ResManager.loadKDString("应用(", "UnitTestSVNLoginPlugin_7", "bos-unittest", new Object[] {}) + gitMsg.get(this.APP_NUMBER) + ")：" + expMsg.get(this.notificationParamKey)+"";
                                   lstCommitInfo.add(msg);
                              }

                              List<String> fileNames =new ArrayList<String>();
                              List<String> filePathList =(List<String>)expMsg.get("flist");
                              if(filePathList.isEmpty()){//导出文件列表为空，不用签入
                                   continue;
                              }
                              for (String mapfile : filePathList)
                              {
                                   String []split = mapfile.replace('/','\\').split("\\\\");
                                   String fileName = split[split.length-1];
                                   fileNames.add(fileName);
                                   // Each exported file that exists is deleted after its name is
                                   // recorded.
                                   File file = new File(mapfile);
                                   if(file.exists()){
                                        file.delete();
                                   }
                              }

                              String msgCp= GitHostingServiceImpl.commitAndPush(personalGitRepository,  username,
                                                   password, annotation, fileNames);
                              if("success_commitandpush".equals(msgCp)){
                                   msg = ResManager.loadKDString("应用(", "UnitTestSVNLoginPlugin_7", "bos-unittest", new Object[] {}) + gitMsg.get(this.APP_NUMBER) + getSuccessfullyCommitTips();
                                   lstCommitInfo.add(msg);
                              }else{
                                   // Unlike the check-in branch, a failing push does not stop at
                                   // once. It becomes a workMsg "error", which the check after the
                                   // try returns to the parent.
                                   lstCommitInfo.add(msgCp);
                                   if(!"nochange".equals(msgCp)){
                                        workMsg.put("error", msgCp);
                                   }
                              }

                         }catch (Exception e2){
                              String sError = e2.getMessage() == null ? e2.toString() : e2.getMessage();
                              if(sError.contains("cannot be resolved")){
                                   sError = "检查配置的[Git远程分支]在远程仓库中是否存在？";
                              }
                              getView().showErrorNotification(sError);
                              return;
                         }finally {
                              if(git!=null){
                                   git.close();
                              }
                         }

                    }

                    String msg = "";
                    // Only the push failure above sets this key. The first such app ends the
                    // delete.
                    if(workMsg.get("error") !=null){
                         msg = ResManager.loadKDString("应用(", "UnitTestSVNLoginPlugin_7", "bos-unittest", new Object[] {}) + gitMsg.get(this.APP_NUMBER) + ")：" + workMsg.get("error") + "";
                         Map<String, Object> map = new HashMap<String, Object>();
                         map.put("msg", msg);
                         getView().returnDataToParent(map);
                         getView().close();
                         return;
                    }

               }

               // Same reporting as the SVN delete. lstGitMsg holds at least one message, because
               // an empty grid or a blank path returns earlier.
               Map<String, Object> map = new HashMap<String, Object>();
               map.put("success", getSuccessfullyDeleteTips());
               if ((type != null) && (isScriptType(type))) {
                    if (isSave) {
                         SessionManager.getCurrent().put("smgusername", username);
                         SessionManager.getCurrent().put("smgpassword", password);
                    } else {
                         SessionManager.getCurrent().put("smgusername", "");
                         SessionManager.getCurrent().put("smgpassword", "");
                    }
               }else{

                    if (isSave) {
                         lstGitMsg.get(0).remove("localpath");
                         lstGitMsg.get(0).remove("svnpath");

                         getView().getService(IClientViewProxy.class).addAction("SAVE_SVN_MSG", lstGitMsg.get(0));
                    } else {
                         lstGitMsg.get(0).clear();
                         lstGitMsg.get(0).put("username", "");
                         lstGitMsg.get(0).put("password", "");

                         getView().getService(IClientViewProxy.class).addAction("SAVE_SVN_MSG", lstGitMsg.get(0));
                    }
               }

               getView().returnDataToParent(map);
               getView().close();
          }
}

     /**
      * Returns true when a branch from git.branchList(), which in its default mode lists local
      * branches, has a short name equal to branchName. The comparison is case-sensitive, unlike
      * the caller's.
      */
     private static boolean branchNameExist(org.eclipse.jgit.api.Git git,String branchName) throws GitAPIException{
          List<Ref> refs = git.branchList().call();

          for (Ref ref : refs) {
               // shortenRefName turns a full name such as "refs/heads/dev" into "dev" before
               // comparing.
               if (Repository.shortenRefName(ref.getName()).equals(branchName))
                    return true;
          }
          return false;
     }




     /**
      * Closes the dialog; no data is returned.
      */
     private void cancel()
     {
          getView().close();
     }

     /**
      * Only a Yes answer to the SVN path prompt is handled: the path is created from the cached
      * svnMsg, and confirm runs again from the current form values, which redoes every app. Other
      * callback ids, including gitConflictCallBack, get no handling here, and failures are only
      * logged.
      */
     public void confirmCallBack(MessageBoxClosedEvent evt)
     {
          if ("CreateSvnPathCallBack".equals(evt.getCallBackId()) && evt.getResult() == MessageBoxResult.Yes)
          {
               try
               {
                    new SVNUtil().createSvnPath(JSONObject.parseObject(getPageCache().get("svnMsg")));
                    confirm();
               }
               catch (Exception e) {
                    log.error(e.getMessage());
               }
          }
     }


     /**
      * Stores the pair under smgusername and smgpassword when remember is on, and otherwise clears
      * both to empty strings. afterCreateNewData on dataset pages reads these keys back. The type
      * and svnMsg arguments do not affect the result.
      */
     private void saveUserName(String type, boolean isSave, String username, String password, JSONObject svnMsg)
     {
          if (isSave) {
               SessionManager.getCurrent().put("smgusername", username);
               SessionManager.getCurrent().put("smgpassword", password);
          } else {
               SessionManager.getCurrent().put("smgusername", "");
               SessionManager.getCurrent().put("smgpassword", "");
          }
     }

     /**
      * Deletes a file or a directory tree depth-first. Children go first, so each directory is
      * empty when its own delete runs.
      */
     public void delUnittestFile(File file)
     {
          if (file.isDirectory()) {
               String[] files = file.list();
               for (String s : files) {
                    delUnittestFile(new File(file, s));
               }
          }
          file.delete();
     }

     /**
      * Login-only flow. Checks the Git URL, user name and password, verifies them against the
      * remote, and returns the URL, credentials and app id to the parent. The session keeps the
      * pair only when remember is on and is not cleared otherwise.
      */
     private void doLogin()
     {
          IDataModel model = getModel();
          String username = (String)model.getValue("username");
          String password = (String)model.getValue("password");
          String giturl = (String)model.getValue(this.gitUrlFieldKey);
          String appId =(String)getView().getFormShowParameter().getCustomParam(this.appidFieldKey);

          // Unboxed directly, so the remember field must hold a Boolean.
          boolean isSave = ((Boolean)model.getValue("issave")).booleanValue();


          if (StringUtils.isBlank(giturl)) {//git远程地址
               getView().showTipNotification(ResManager.loadKDString("Git远程地址不能为空", "UnitTestSVNLoginPlugin_13", "bos-unittest", new Object[]{}));
               return;
          }

          if (StringUtils.isBlank(username)) {
               getView().showTipNotification(getBlankUserNameTips());
               return;
          }

          if (StringUtils.isBlank(password)) {
               getView().showTipNotification(getBlankPassWordTips());
               return;
          }

          //验证账号密码
          try {
               // A false result, and a GitAPIException whose message contains "not authorized",
               // both give the wrong-credentials message. Any other GitAPIException is shown after
               // a connection-error prefix.
               if(!GitHostingServiceImpl.checkRemoteAccount(giturl, username, password)){
                    getView().showMessage(ResManager.loadKDString("用户名或密码不正确，请确认后重试！", "UnitTestSVNLoginPlugin_14", "bos-unittest", new Object[] {}));
                    return;
               }
          } catch (GitAPIException e) {
               if (e.getMessage().contains("not authorized")) {
                    getView().showMessage(ResManager.loadKDString("用户名或密码不正确，请确认后重试！", "UnitTestSVNLoginPlugin_14", "bos-unittest", new Object[] {}));
                    return;
               } else {
                    getView().showMessage(ResManager.loadKDString("远程仓库连接异常：", "UnitTestSVNLoginPlugin_15", "bos-unittest", new Object[] {}) + e.getMessage());
                    return;
               }
          }

          if (isSave) {
               SessionManager.getCurrent().put(SMG_USERNAME, username);
               SessionManager.getCurrent().put(SMG_PASSWORD, password);
          }

          Map<String, Object> map = new HashMap<String, Object>();
          map.put(this.gitUrlFieldKey, giturl);
          map.put(USERNAME, username);
          // The password is returned as typed.
          map.put(PASSWORD, password);
          map.put(this.appidFieldKey, appId);
          getView().returnDataToParent(map);
          getView().close();
     }
     private String getBlankUserNameTips(){
          return ResManager.loadKDString("用户名不能为空", "UnitTestSVNLoginPlugin_1", "bos-unittest", new Object[0]);
     }
     private String getBlankPassWordTips(){
          return ResManager.loadKDString("用户密码不能为空", "UnitTestSVNLoginPlugin_4", "bos-unittest", new Object[0]);
     }
     /**
      * The text starts with a closing parenthesis because callers append it right after the app
      * number, which follows an opening one.
      */
     private String getSuccessfullyCommitTips(){
          return ResManager.loadKDString(")：签入成功", "UnitTestSVNLoginPlugin_10", "bos-unittest", new Object[] {});
     }
     private String getSuccessfullyDeleteTips(){
          return ResManager.loadKDString("SVN删除成功", "UnitTestSVNLoginPlugin_3", "bos-unittest", new Object[0]);
     }
     /**
      * "script" is the only type value treated as a script page.
      */
     private boolean isScriptType(String type){
          return "script".equals(type);
     }

     /**
      * Used when no classname parameter is passed. loadDataSetOperaterClass still checks it.
      */
     private String getDefaultDataSetClassName(){
          return "kd.bos.designer.baserecordset.AbstractDataSetOperater";
     }

     /**
      * Loads the class through this class's loader without running its static initializers. A
      * class that does not implement IDataSetOperater is rejected with IllegalArgumentException;
      * for example, a classname of java.lang.String fails here rather than at the later cast.
      */
     private Class<?> loadDataSetOperaterClass(String classname) throws ClassNotFoundException {
          Class<?> cls = Class.forName(classname, false, UnitTestSVNLoginPlugin.class.getClassLoader());
          if (!IDataSetOperater.class.isAssignableFrom(cls)) {
               throw new IllegalArgumentException("Class " + classname + " does not implement " + IDataSetOperater.class.getName());
          }
          return cls;
     }

}
