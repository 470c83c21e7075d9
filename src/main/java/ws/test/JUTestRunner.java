/*
 * Runs the JUnit tests from JUTestAll in the text-mode runner, wrapped in one top-level suite
 * built by createTest.
 */
package ws.test;

import junit.framework.Test;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

import ws.impl.JUTestAll;

public class JUTestRunner extends TestRunner
{
	private JUTestRunner()
	{
		super();
	}

	public static void main(String[] args)
	{
		run(createTest());
	}

	private static Test createTest()
	{
		TestSuite suite = new TestSuite();

		suite.addTest(JUTestAll.suite());
		return suite;
	}
}
