package kd.bos.form.unittest;

/**
 * @Title:IKDTestReference
 */
public interface IKDTestReference {
    /**
     * @return int
     * @Title:countTestCases
     */
    int countTestCases();

    /**
     * @param client
     * @return void
     * @Title:sendTree
     */
    void sendTree(IKDUnitTestClientView client);

    /**
     * @param pluginRunner
     * @return void
     * @Title:run
     */
    void run(KDUnitTestPluginRunner pluginRunner);

    /**
     * @return IKDTestIdentifier
     * @Title:getIdentifier
     */
    IKDTestIdentifier getIdentifier();

}
