package kd.bos.form.unittest;

/**
 * @Title:IKDTestIdentifier
 */
public interface IKDTestIdentifier {

    /**
     * @return String
     * @Title:getName
     */
    String getName();

    /**
     * @return Object
     * @Title:getDescription
     */
    Object getDescription();

}
