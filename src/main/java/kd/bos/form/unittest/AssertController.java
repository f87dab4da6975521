/*
 * Mutable holder for one response assertion's settings: the expected strings, a field, and the
 * type code that checkMatchTypeAndAnalysis parses to choose the mode and flags.
 */
package kd.bos.form.unittest;

import java.util.List;

public class AssertController {
    //实体变量
    private List<String> asserion_test_strings;
    private String assertion_test_field;
    /**
     * Kept as text, but it must hold an integer because the analysis converts it with
     * Integer.valueOf.
     */
    private String assertion_test_type;

    public List<String> getAsserion_test_strings() {
        return asserion_test_strings;
    }

    public void setAsserion_test_strings(List<String> asserion_test_strings) {
        this.asserion_test_strings = asserion_test_strings;
    }

    public String getAssertion_test_field() {
        return assertion_test_field;
    }

    public void setAssertion_test_field(String assertion_test_field) {
        this.assertion_test_field = assertion_test_field;
    }

    public String getAssertion_test_type() {
        return assertion_test_type;
    }

    public void setAssertion_test_type(String assertion_test_type) {
        this.assertion_test_type = assertion_test_type;
    }

}
