/*
 * Empty class with no fields or methods, holding no state.
 */
package kd.bos.mservice.form.unittest;

public class TestResult
{
}
