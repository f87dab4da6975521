/*
 * Three-step wizard that builds and saves one JMX-script unit test record. Step 1 holds the number
 * and name, which are checked by format rules and by a lookup in t_bas_unittestdetail before step
 * 2 is shown; the other next/last buttons only switch which step panel is visible. Two upload
 * buttons load a .jmx script and an .xlsx data source into memory, and their parsed results are
 * stored in model fields. finish copies those fields, plus the appid/unitid pair from the opening
 * appinfo param, into a new ide_unit_test_detail object and saves it. It then hands a map with a
 * Boolean success flag and a message back to the parent and closes.
 */
package kd.bos.devportal.unittest.plugin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.unittest.ExcelDataObject;
import kd.bos.form.unittest.ImportExcelDataList;
import kd.bos.form.unittest.JMXForAnalysis;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.exception.ErrorInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.upload.UploadOption;

public class BizUnitTestPageNewPlugin extends AbstractFormPlugin implements ClickListener, UploadListener {
    /**
     * Used both as the click key of the jmx picker and as the model field that holds the uploaded
     * file's name.
     */
    private static final String JMXLOACTION = "jmxloaction";
    /**
     * Upload target for the jmx file; upload tells the two uploads apart by comparing the event
     * source key with this and DATASOURCEBUTTONAP.
     */
    private static final String BUTTONAP = "buttonap";
    private static final String DATASOURCEBUTTONAP = "datasourcebuttonap";
    private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";
    private static final String TXT_NUMBER = "txt_number";
    private static final String MULTI_TXT_NAME = "multi_txt_name";
    private static final String STEP_2 = "step2";
    private static final String JMXCONTEXT = "jmxcontext";
    private static final String DATASOURCECONTENT = "datasourcecontent";
    private static final String SUCCESS = "success";

    @Override
    public void initialize(){
        super.initialize();
        // Upload listeners go on the two hidden buttons because showUploadView targets them by
        // key, so their upload events come back to this plugin's upload method.
        this.addClickListeners(new String[]{"btnnext1","btnlast2","btnnext2","btnlast3","btnfinish",JMXLOACTION,"importdatasource","responsers"});
        Button btn = this.getControl(BUTTONAP);
        btn.addUploadListener(this);
        Button dataSourceBtn = this.getControl(DATASOURCEBUTTONAP);
        dataSourceBtn.addUploadListener(this);
    }

    public void propertyChanged(PropertyChangedArgs e){
        e.getProperty().getName();
    }

    public void click(EventObject evt){
        Control c = (Control)evt.getSource();
        // Keys are lower-cased before matching, so the constant case labels only work while those
        // keys are themselves lower case.
        switch (c.getKey().toLowerCase()) {
            case "btnnext1":
                this.step1next();
                break;
            case "btnlast2":
                this.step2last();
                break;
            case "btnnext2":
                this.step2next();
                break;
            case "btnlast3":
                this.step3last();
                break;
            case "btnfinish":
                this.finish();
                break;
            case JMXLOACTION:
                this.showUploadView(JMXLOACTION);
                break;
            case "importdatasource":
                this.showUploadView("importdatasource");
                break;
            case "responsers":
                // Opens the bos_user list with multi-select enabled; the chosen rows come back
                // through closedCallBack under the responsers action id.
                ListShowParameter para = ShowFormHelper.createShowListForm("bos_user", true);
                CloseCallBack callback = new CloseCallBack(this, "responsers");
                para.setCloseCallBack(callback);
                this.getView().showForm(para);
                break;
            default:break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e){
        super.closedCallBack(e);
        // Null or empty rows means nothing was picked, and the field keeps its old value.
        // Otherwise names are joined by single spaces and trimmed: rows named A and B give "A B".
        if("responsers".equalsIgnoreCase(e.getActionId())){
            ListSelectedRowCollection rows = (ListSelectedRowCollection) e.getReturnData();
            if(rows == null || rows.isEmpty()){
                return;
            }
            StringBuilder responsers= new StringBuilder();
            for(ListSelectedRow row : rows){
                responsers.append(row.getName()).append(' ');
            }
            responsers = new StringBuilder(responsers.toString().trim());
            this.getModel().setValue("responsers", responsers.toString());
        }
    }

    /**
     * Any key other than JMXLOACTION is treated as the data source upload. Both uploads allow a
     * single file, which lets upload read only getUrls()[0].
     */
    private void showUploadView(String fromControl){
        if(fromControl.equals(JMXLOACTION)){
            UploadOption uploadOption = new UploadOption();
            uploadOption.setMultiple(false);
            uploadOption.setTitle(ResManager.loadKDString("上传jmx", "BizUnitTestPageNewPlugin_0", "bos-devportal-plugin", new Object[0]));
            uploadOption.setSuffix(".jmx");
            this.getView().showUpload(uploadOption, BUTTONAP);
        }else{
            UploadOption uploadOption = new UploadOption();
            uploadOption.setMultiple(false);
            uploadOption.setTitle(ResManager.loadKDString("上传数据源", "BizUnitTestPageNewPlugin_1", "bos-devportal-plugin", new Object[0]));
            uploadOption.setSuffix(".xlsx");
            this.getView().showUpload(uploadOption, DATASOURCEBUTTONAP);
        }
    }

    /**
     * Only this step runs validation. All messages from validateNameAndNumber are shown together,
     * and step 1 stays visible until every rule passes.
     */
    private void step1next(){
        String number = (String)this.getModel().getValue(TXT_NUMBER);
        String name = (String)this.getModel().getValue(MULTI_TXT_NAME);
        String errorMsg = this.validateNameAndNumber(number, name);
        if(StringUtils.isNotBlank(errorMsg)){
            this.getView().showTipNotification(errorMsg);
            return;
        }
        this.getView().setVisible(Boolean.FALSE, new String[]{"step1"});
        this.getView().setVisible(Boolean.TRUE, new String[]{STEP_2});
    }

    private void step2last(){
        this.getView().setVisible(Boolean.TRUE, new String[]{"step1"});
        this.getView().setVisible(Boolean.FALSE, new String[]{STEP_2});
    }

    /**
     * Moves to step 3 without checking that a jmx file or data source was uploaded.
     */
    private void step2next(){
        this.getView().setVisible(Boolean.FALSE, new String[]{STEP_2});
        this.getView().setVisible(Boolean.TRUE, new String[]{"step3"});
    }

    private void step3last(){
        this.getView().setVisible(Boolean.TRUE, new String[]{STEP_2});
        this.getView().setVisible(Boolean.FALSE, new String[]{"step3"});
    }

    private void finish(){
        // Expects the appinfo map with appid and unitid keys, the shape the entrance plugin's
        // addHttpCase and addCase build. Without that param, appInfo is null and the get calls
        // throw before the try block.
        Map<String, Object> configInfo = this.getView().getFormShowParameter().getCustomParams();
        Map<String, Object> appInfo = (Map<String, Object>)configInfo.get("appinfo");
        String bizAppId = (String)appInfo.get("appid");
        String bizUnitId = (String)appInfo.get("unitid");

        Map<String, Object> message = new HashMap();
        Map<String, Object> save = new HashMap();
        try{
            DynamicObject dObject = BusinessDataServiceHelper.newDynamicObject("ide_unit_test_detail");
            dObject.set(TXT_NUMBER,this.getModel().getValue(TXT_NUMBER));
            dObject.set(MULTI_TXT_NAME,this.getModel().getValue(MULTI_TXT_NAME));
            // The checkbox value is unboxed to boolean and then stored as a char through
            // booleanConvert.
            dObject.set("prepareindex",this.booleanConvert((boolean) this.getModel().getValue("prepareindex")));
            dObject.set("responsers",this.getModel().getValue("responsers"));
            dObject.set("bizappid",bizAppId);
            dObject.set("bizunitid",bizUnitId);
            dObject.set("framechose","1");
            dObject.set("cbox_type","1");
            dObject.set(JMXLOACTION,this.getModel().getValue(JMXLOACTION));
            dObject.set(JMXCONTEXT,this.getModel().getValue(JMXCONTEXT));
            dObject.set("importdatasource",this.getModel().getValue("importdatasource"));
            dObject.set(DATASOURCECONTENT,this.getModel().getValue(DATASOURCECONTENT));

            // Any Throwable raised while building or saving the object is caught below. The parent
            // then receives success false with the cause as its message, and the wizard closes
            // without a saved record.
            SaveServiceHelper.save(new DynamicObject[] { dObject });

        }catch(Throwable e){
            message.put(SUCCESS,Boolean.FALSE);
            message.put("message",e.getMessage());
            if(save.get(SUCCESS) != null && !(boolean)save.get(SUCCESS) && save.get("errors") != null){
                message.put("message",((ArrayList<ErrorInfo>)save.get("errors")).get(0).getError());
            }
            this.getView().returnDataToParent(message);
            this.getView().close();
            return;
        }
        // Boolean.TRUE prints as "true", which is what the entrance plugin's closedCallBack checks
        // before forwarding this map.
        message.put(SUCCESS,Boolean.TRUE);
        message.put("message",ResManager.loadKDString("创建成功。", "BizUnitTestPageNewPlugin_2", "bos-devportal-plugin", new Object[0]));
        this.getView().returnDataToParent(message);
        this.getView().close();
    }

    /**
     * Maps true to '0' and false to a space character; the result is what gets stored in
     * prepareindex.
     */
    private char booleanConvert(boolean prepareindex){
        return prepareindex?'0':' ';
    }

    /**
     * Returns every message found joined together, each ending in a line break, or an empty string
     * when all checks pass. The number rules form an else-if chain, so only the first failing one
     * is reported: "abc_devportal" gets the suffix message, "a-b" the character message, "ab_" the
     * underscore message, and a valid 26-character number the length message. The name check and
     * the duplicate check always run in addition.
     */
    private String validateNameAndNumber(String number, String name){
        StringBuilder buffer = new StringBuilder();
        String regex = "[a-z0-9A-Z_]+";
        if (StringUtils.isBlank(number)) {
            buffer.append(ResManager.loadKDString("字段“编码”不能为空。\r\n", "BizUnitTestPageNewPlugin_3", "bos-devportal-plugin", new Object[0]));
        } else if (number.endsWith("_devportal")) {
            buffer.append(ResManager.loadKDString("为了区分svn脚本文件命名，编码不能以\"_devportal结尾。\"\r\n", "BizUnitTestPageNewPlugin_4", "bos-devportal-plugin", new Object[0]));
        } else if (!Pattern.matches(regex, number)) {
            buffer.append(ResManager.loadKDString("编码必须由字母、数字或下划线组成!\r\n", "BizUnitTestPageNewPlugin_5", "bos-devportal-plugin", new Object[0]));
        } else if (number.startsWith("_") || number.endsWith("_")) {
            buffer.append(ResManager.loadKDString("编码不能以下划线开头或结尾!\r\n", "BizUnitTestPageNewPlugin_6", "bos-devportal-plugin", new Object[0]));
        } else if (number.length() > 25) {
            buffer.append(ResManager.loadKDString("编码长度不能大于25。\r\n", "BizUnitTestPageNewPlugin_7", "bos-devportal-plugin", new Object[0]));
        }

        if (StringUtils.isBlank(name)) {
            buffer.append(ResManager.loadKDString("字段“名称”不能为空。\r\n", "BizUnitTestPageNewPlugin_8", "bos-devportal-plugin", new Object[0]));
        }

        // Runs whatever the format result was, so a malformed but already used number can get both
        // messages.
        if (this.checkNumber(number)) {
            buffer.append(ResManager.loadKDString("您输入的编码已存在，请重新输入。\r\n", "BizUnitTestPageNewPlugin_9", "bos-devportal-plugin", new Object[0]));
        }
        return buffer.toString();
    }

    /**
     * Both branches store the file name first and then download the file into an in-memory buffer
     * before parsing it. The name stays set even when the JMX analysis fails.
     */
    public void upload(UploadEvent evt){
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        if(((Control)evt.getSource()).getKey().equals(BUTTONAP)){
            Map<String,String> map = (Map<String, String>) evt.getUrls()[0];
            String url = map.get("url");
            this.getModel().setValue(JMXLOACTION,map.get("name"));
            OutputStream outStream = new ByteArrayOutputStream();
            fileService.download(url,outStream,"httpclient");
            ByteArrayInputStream input = new ByteArrayInputStream(((ByteArrayOutputStream)outStream).toByteArray());
            HashMap<String, Object> resultMap = JMXForAnalysis.analysisJMXFile(input);
            // A true status puts the analysis result, URL-encoded as the readers expect, into
            // jmxcontext. Otherwise result carries the text shown to the user and jmxcontext keeps
            // its old value.
            if((boolean)resultMap.get("status")){
                this.getModel().setValue(JMXCONTEXT, URLEncoder.encode(resultMap.get("result").toString(), StandardCharsets.UTF_8));
            }else{
                this.getView().showMessage((String)resultMap.get("result"));
            }
        }else if(((Control)evt.getSource()).getKey().equals(DATASOURCEBUTTONAP)){
            Map<String,String> map = (Map<String, String>) evt.getUrls()[0];
            String url = map.get("url");
            this.getModel().setValue("importdatasource",map.get("name"));
            OutputStream outStream = new ByteArrayOutputStream();
            fileService.download(url,outStream,"httpclient");
            ByteArrayInputStream input = new ByteArrayInputStream(((ByteArrayOutputStream)outStream).toByteArray());
            ImportExcelDataList excelResolver = ImportExcelDataList.getImportExcelDataListSingleInstance();
            // The file name is passed along with the stream. The parsed map of lists is kept as a
            // JSON string so it can be written into a single model field.
            Map<String, List<ExcelDataObject>> resultMap = excelResolver.analsisExcelData(input,map.get("name"));
            this.getModel().setValue(DATASOURCECONTENT, SerializationUtils.toJsonString(resultMap));
        }
    }

    /**
     * True when at least one t_bas_unittestdetail row already has this FNUMBER. The query selects
     * the constant 1, so the first row makes the handler return true and an empty result returns
     * false.
     */
    protected boolean checkNumber(String number){
        String sql = "select 1 from t_bas_unittestdetail where FNUMBER = ? ";
        SqlParameter[] params = new SqlParameter[1];
        params[0] = new SqlParameter(":FNUMBER", Types.VARCHAR, number);
        ResultSetHandler<Boolean> action = new ResultSetHandler<Boolean>() {
            @Override
            public Boolean handle(ResultSet rs) throws SQLException {
                if (rs.next()){
                    return rs.getInt(1) > 0;
                }
                return false;
            }
        };
        return DB.query(DBRoute.basedata, sql, params, action).booleanValue();
    }
}
