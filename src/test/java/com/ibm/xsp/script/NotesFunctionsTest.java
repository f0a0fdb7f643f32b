/*
 * Checks the values that @functions return when a page evaluates them through a #{javascript:...}
 * value binding. Each test builds a fresh page and context, evaluates script against its root, and
 * releases the context afterwards.
 */
package com.ibm.xsp.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.faces.el.EvaluationException;
import javax.faces.el.ValueBinding;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.ibm.xsp.binding.ValueBindingEx;
import com.ibm.xsp.context.FacesTestSupport;
import com.ibm.xsp.renderkit.FacesTestContext;

/*
 * The @functions as a page's #{javascript:...} binding reaches them (those reading the database
 * of the request: PageRequestsTest).
 */
public class NotesFunctionsTest {

	private FacesTestContext page;

	@Before
	public void setUp() throws Exception {
		// The shared servlet context has to exist before the test page and its context can be
		// built.
		FacesTestSupport.getServletContext();
		page = new FacesTestContext();
		page.build();
	}

	@After
	public void tearDown() {
		page.context.release();
	}

	/**
	 * Wraps the script in #{javascript:...} and sets the page root as the binding's component
	 * before reading the value, so the script runs in the scope of that page.
	 */
	private Object eval(String script) {
		ValueBinding vb = page.context.getApplication().createValueBinding("#{javascript:" + script + "}");
		((ValueBindingEx)vb).setComponent(page.root);
		return vb.getValue(page.context);
	}

	@Test
	public void conditionsAndCharactersGiveTheirValues() {
		// The first @If returns 'y' from the first true condition, and the second returns its last
		// argument 'z'. @Char(65) gives 'A', and @Left('Joe', 2) gives 'Jo'.
		assertEquals("y|z|A|Jo", eval("@If(false, 'x', true, 'y', 'z') + '|' + @If(false, 'x', 'z') + '|' + @Char(65) + '|' + @Left('Joe', 2)"));
	}

	@Test
	public void middleGivesTheTextBetweenItsMarkers() {
		assertEquals("5|Joe", eval("@Middle('name: Joe; age: 5;', 'age: ', ';') + '|' + @MiddleBack('name: Joe; age: 5', '; age', 'name: ')"));
	}

	@Test
	public void positionZeroIsAnError() {
		try {
			eval("@Element(['a','b'], 0)");
			fail();
		} catch (EvaluationException ex) {
			// The script error reaches the test as the cause of the EvaluationException, so the
			// test checks the cause's message.
			assertTrue(String.valueOf(ex.getCause()), String.valueOf(ex.getCause()).contains("zero"));
		}
	}
}
