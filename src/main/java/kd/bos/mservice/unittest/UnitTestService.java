/*
 * The unit-test service: runs stored cases by their numbers and answers the JSON list of their
 * results. Implemented by UnitTestServiceImpl, registered under the name "UnitTestService".
 */
package kd.bos.mservice.unittest;

public interface UnitTestService {

	String testByCaseId(String caseIds, boolean oneUser);
}
