package kd.bos.form.unittest;

/**
 * @Title:IKDStopListener
 */
public  interface IKDStopListener {
    /**
     * @return void
     * @Title:stop
     */
    void stop();
}
