/*
 * Checks the Reflection helper. It creates objects through non-public constructors, and it reads,
 * writes and calls private members declared in a superclass. Boxed arguments must match primitive,
 * wrapper and Object parameters. A missing member must surface as a RuntimeException whose cause
 * is the reflective lookup exception.
 */
package iOS.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class ReflectionTest {

	static class Base {
		private int count = 1;

		/**
		 * Adds both arguments to count and returns the new total. The long parameter checks that a
		 * boxed Long argument matches a primitive long.
		 */
		private int add(int by, long more) {
			return count += by + (int) more;
		}
	}

	static class Derived extends Base {
		Derived(boolean flag, String name) {}
	}

	static class Boxed {
		Boxed(Integer size) {}

		private String describe(Object what, Integer times) {
			return what + " x" + times;
		}
	}

	@Test
	public void membersAreFoundInASuperclassWithPrimitiveArguments() {
		Derived d = (Derived) Reflection.create(Derived.class, true, "name");
		assertEquals(1, Reflection.get(d, "count"));
		Reflection.set(d, "count", 5);
		// count is 5 after the set, so add(3, 4L) gives 5 + 3 + 4 = 12 and also stores it.
		assertEquals(12, Reflection.invoke(d, "add", 3, 4L));
		assertEquals(12, Reflection.get(d, "count"));
	}

	@Test
	public void boxedArgumentsMatchObjectAndWrapperParameters() {
		Boxed b = (Boxed) Reflection.create(Boxed.class, 3);
		// 5 is passed to the Object parameter and 6 to the Integer one, giving "5 x6".
		assertEquals("5 x6", Reflection.invoke(b, "describe", 5, 6));
	}

	@Test
	public void missingMembersThrow() {
		Derived d = new Derived(false, null);
		// Each case misses in a different way: there is no field named size, add is called with a
		// String where an int is needed, and Derived has no constructor taking a single int.
		String[] missing = { "get", "invoke", "create" };
		for (String what : missing) {
			try {
				if (what.equals("get"))
					Reflection.get(d, "size");
				else if (what.equals("invoke"))
					Reflection.invoke(d, "add", "3", 4);
				else
					Reflection.create(Derived.class, 1);
				// fail throws AssertionError, not RuntimeException, so it escapes the catch
				// whenever the call wrongly succeeds.
				fail(what);
			}
			catch (RuntimeException e) {
				// The test accepts either lookup exception as the cause, since a missing field and
				// a missing method or constructor raise different ones.
				assertTrue(what, e.getCause() instanceof NoSuchFieldException || e.getCause() instanceof NoSuchMethodException);
			}
		}
	}
}
