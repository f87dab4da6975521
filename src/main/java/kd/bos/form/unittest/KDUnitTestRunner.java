/*
 * Runs a set of plugin test classes and reports progress to an IKDUnitTestClientView as text
 * messages. The static run builds a runner and stores the request context and the view. Then
 * doPackage turns the argument map into plugin info maps, class names, extra runner parameters and
 * a test loader. Only after that does run load the classes, ask the loader for test references,
 * send the count and the tree, and execute them through KDUnitTestPluginRunner. fLstPluginInfos
 * and fUnitTestClientView are shared state that later steps read, so doPackage and
 * setUnitTestClientView must come before run.
 */
package kd.bos.form.unittest;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;

public class KDUnitTestRunner {
	public static final String RERAN_FAILURE = "FAILURE";
	public static final String RERAN_ERROR = "ERROR";
	public static final String RERAN_OK = "OK";
	public static final String CASE_PLUGIN_INFOS = "pluginInfos";
	public static final String CASE_FORM_VIEW = "formview";
	private static final String CLASS = "class";
	/**
	 * Class names in the same order as fLstPluginInfos, including the common plugin when a form
	 * view is given; doPackage rejects an empty array.
	 */
	private String[] fTestClassNames;
	/**
	 * This is the caller's plugin info list itself, not a copy: doPackage may prepend to it, and
	 * loadClassesWithPlugin adds a "clazz" entry to each map.
	 */
	private List<Map<String, Object>> fLstPluginInfos;
	
	private KDUnitTestPluginRunner fpluginRunner;
	private IKDTestLoader fLoader;
	private IKDUnitTestClientView fUnitTestClientView;
	private RequestContext rc;
	
	//运行参数，向测试框架外传递一些参数，这里先放表单参数
	private HashMap<String, Object> runMapParams = new HashMap<String, Object>();
	public void setRequestContext(RequestContext rc){
		this.rc = rc;
	}
	public RequestContext getRequestContext(){
		return rc;
	}
	public HashMap<String, Object> getRunnerParams(){
		return runMapParams;
	}
	public void setUnitTestClientView(IKDUnitTestClientView unitTestClientView){
		this.fUnitTestClientView = unitTestClientView;
	}
	
	/**
	 * Order matters: the context and view are set before doPackage, and doPackage must finish
	 * before run, because run reads the loader and plugin list it fills in. Any failure, including
	 * loader and class-name errors from doPackage, reaches the caller.
	 */
	public static void run(RequestContext rc,HashMap<String, Object> runMapArgs,IKDUnitTestClientView unitTestClientView) throws Throwable{
		try {
			KDUnitTestRunner testRunServer=new KDUnitTestRunner();
			testRunServer.setRequestContext(rc);
			testRunServer.setUnitTestClientView(unitTestClientView);
			testRunServer.doPackage(runMapArgs);
			testRunServer.run();
		} catch (Throwable e) {
			throw e;
		}
	}
	
	protected ClassLoader getTestClassLoader() {
		return getClass().getClassLoader();
	}
	
	protected final void doPackage(HashMap<String, Object> runMapArgs) {
		// The entry must be an ArrayList of maps or the cast fails, and a missing entry makes the
		// loop below throw NullPointerException. Each map's "class" value is copied into lstClass
		// in list order.
		fLstPluginInfos = (ArrayList<Map<String, Object>>) runMapArgs.get(CASE_PLUGIN_INFOS);
		List<String> lstClass = new ArrayList<>(10);
		for (Map<String, Object> pluginInfo : fLstPluginInfos) {
			lstClass.add((String) pluginInfo.get(CLASS));
		}
		// 抽取表单信息
		Object formview = runMapArgs.get(CASE_FORM_VIEW);
		if(formview!=null){
			Map<String, Object> pluginInfo = new HashMap<>();
			pluginInfo.put("type", KDCase.CasePluginType.javaclass);
			pluginInfo.put(CLASS, "kd.bos.unittest.UnitTestCommonPlugIn");
			// Inserting at index 0 in both lists keeps them aligned, so with plugins [A, B] and a
			// form view the order becomes [UnitTestCommonPlugIn, A, B].
			fLstPluginInfos.add(0, pluginInfo);
			lstClass.add(0, "kd.bos.unittest.UnitTestCommonPlugIn");
			runMapParams.put(CASE_FORM_VIEW, formview);
		}
		//抽取参数信息
		Map<String, Object> param = (Map<String, Object>) runMapArgs.get("param");
		if(param!=null){
			runMapParams.put("param", param);
		}
		
		fTestClassNames =lstClass.toArray(new String[0]);
		String loadClassName=(String)runMapArgs.get("testloaderclass");
		// Without a name from the map the default loader is used; any failure to create the
		// loader comes back as IllegalArgumentException.
		if (loadClassName != null) {
			createLoader(loadClassName);
		}
		if(getTestLoader()==null){
			initDefaultLoader();
		}
		if (fTestClassNames == null || fTestClassNames.length == 0) {
			throw new IllegalArgumentException("KDUnitTestRunner.error.classnamemissing");
		}
	}
	
	public void initDefaultLoader(){
		createLoader("kd.bos.unittest.runner.KDUnitTestLoader");
	}
	
	public void createLoader(String className) {
		setLoader(createRawTestLoader(className));
	}
	
	protected IKDTestLoader createRawTestLoader(String className) {
		try {
			// Resolves the class through TypesContainer and instantiates it with its no-arg
			// constructor. Any exception, including a class that does not implement IKDTestLoader,
			// is rethrown as IllegalArgumentException whose message carries the class name and the
			// full stack trace.
			return (IKDTestLoader) loadTestLoaderClass(className).newInstance();
		} catch (Exception e) {
			StringWriter trace = new StringWriter();
			e.printStackTrace(new PrintWriter(trace));
			String message = KDUnitTestMessages.getFormattedString("KDUnitTestRunner.error.invalidloader",
					new Object[] { className, trace.toString() });
			throw new IllegalArgumentException(message, e);
		}
	}
	protected Class<?> loadTestLoaderClass(String className) throws ClassNotFoundException {
		return TypesContainer.getOrRegister(className);
	}
	
	public void setLoader(IKDTestLoader loader) {
		fLoader = loader;
	}
	
	protected void run() throws ClassNotFoundException {
		KDRunExecutionListener listener = new KDRunExecutionListener(fUnitTestClientView);
		// A new listener and a new plugin runner are made for each run, and both are tied to the
		// same client view.
		fpluginRunner = new KDUnitTestPluginRunner(listener, getClassifier());
		runTests(fpluginRunner);
	}
	
	public void runFailed(String message, Exception exception) {
		if (exception != null)
			exception.printStackTrace(System.err);
		return;
	}
	
	protected List<Map<String, Object>> loadClassesWithPlugin(List<Map<String, Object>> lstPluginInfos)
			throws ClassNotFoundException {
		for (Map<String, Object> pluginInfo : lstPluginInfos) {
			String name = (String) pluginInfo.get(CLASS);
			// Maps whose class cannot be resolved get no "clazz" entry; the list is updated in
			// place and returned as is.
			Class clazz = loadClass(name, this);
			if (clazz != null) {
				pluginInfo.put("clazz", clazz);
			}
		}
		return lstPluginInfos;
	}
	
	protected Class<?>[] loadClasses(String[] testClassNames) throws ClassNotFoundException {
		ArrayList<Class<?>> classes = new ArrayList<Class<?>>();
		for (int i = 0; i < testClassNames.length; i++) {
			String name = testClassNames[i];
			Class<?> clazz = loadClass(name, this);
			if (clazz != null) {
				classes.add(clazz);
			}
		}
		return classes.toArray(new Class[classes.size()]);
	}
	
	/**
	 * Elapsed time is measured from testStartTime; a null execution is reported as a stop
	 * (%TSTSTP) and anything else as a normal end (%RUNTIME).
	 */
	protected void notifyListenersOfTestEnd(KDUnitTestPluginRunner execution, long testStartTime) {
		if (execution == null) {
			notifyTestRunStopped(System.currentTimeMillis() - testStartTime);
		} else {
			notifyTestRunEnded(System.currentTimeMillis() - testStartTime);
		}
	}
	
	public void runTests(KDUnitTestPluginRunner execution) throws ClassNotFoundException {
		// Steps run in a fixed order: load, count, announce the count, send the tree, then time
		// and execute. With zero tests an end message with time 0 is sent at once, yet the tree,
		// execution and a second end message still follow.
		IKDTestReference[] suites = fLoader.loadTests(loadClassesWithPlugin(fLstPluginInfos), this);
		int count = countTests(suites);
		notifyTestRunStarted(count);
		if (count == 0) {
			notifyTestRunEnded(0);
		}

		sendTrees(suites);
		long testStartTime = System.currentTimeMillis();
		execution.run(suites);
		notifyListenersOfTestEnd(execution, testStartTime);
	}
	
	private void sendTrees(IKDTestReference[] suites) {
		for (int i = 0; i < suites.length; i++)
			suites[i].sendTree(fUnitTestClientView);
	}
	
	private int countTests(IKDTestReference[] tests) {
		int count = 0;
		for (int i = 0; i < tests.length; i++) {
			IKDTestReference test = tests[i];
			// Null references are skipped, so they add nothing to the total.
			if (test != null)
				count += test.countTestCases();
		}
		return count;
	}

	protected IKDClassifiesThrowables getClassifier() {
		return new KDDefaultClassifier();
	}
	
	public void visitTreeEntry(IKDTestIdentifier id, boolean hasChildren, int testCount) {
		// Builds an entry of the form name,hasChildren,count; for a test named "t,1" with children
		// and 3 cases the message body is "t\,1,true,3".
		notifyTestTreeEntry(escapeComma(id.getName()) + ',' + hasChildren + ',' + testCount);
	}
	
	private String escapeComma(String s) {
		// Returns the string unchanged when it has neither a comma nor a backslash. Otherwise each
		// comma becomes backslash-comma and each backslash is doubled, so "a,b\c" becomes
		// "a\,b\\c" and the three fields of a tree entry stay separable.
		if ((s.indexOf(',') < 0) && (s.indexOf('\\') < 0))
			return s;
		StringBuilder sb = new StringBuilder(s.length() + 10);
		char c;
		for (int i = 0; i < s.length(); i++) {
			switch (c = s.charAt(i)) {
			case ',':
				sb.append("\\,");
				break;
			case '\\':
				sb.append("\\\\");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}
	
	protected void notifyTestRunStarted(int testCount) {
		// Every status prefix is eight characters wide, padded with spaces where the tag is
		// shorter, and the value follows directly.
		fUnitTestClientView.sendMessage(null, "%TESTC  " + testCount);
	}
	
	private void notifyTestRunEnded(long elapsedTime) {
		fUnitTestClientView.sendMessage(null, "%RUNTIME" + elapsedTime);
	}

	protected void notifyTestRunStopped(long elapsedTime) {
		fUnitTestClientView.sendMessage(null, "%TSTSTP " + elapsedTime);
	}
	
	protected void notifyTestTreeEntry(String treeEntry) {
		fUnitTestClientView.sendMessage(null, "%TSTTREE" + treeEntry);
	}

	public IKDTestLoader getTestLoader() {
		return fLoader;
	}
	
	public Class<?> loadClass(String className, KDUnitTestRunner listener) {
		// The listener argument is not used; lookup goes through TypesContainer alone.
		return TypesContainer.getOrRegister(className);
	}

}
