/*
 * Lets a test require that an action ends the process: a temporary security manager allows every
 * permission but turns System.exit into an Attempted exception, and the earlier manager is put
 * back afterwards.
 */
package com.meltevo.shouyou;

import static org.junit.Assert.fail;

import java.security.Permission;

/** AppContext.exit and the update dialog end the process with System.exit: catch that instead. */
public final class Exit {
	private Exit() {
	}

	public static class Attempted extends SecurityException {
	}

	public static void expect(Runnable action) {
		SecurityManager previous = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkPermission(Permission perm, Object context) {
			}

			@Override
			public void checkExit(int status) {
				throw new Attempted();
			}
		});
		try {
			action.run();
			// fail throws an AssertionError, which the RuntimeException catch below does not take.
			fail("the app did not exit");
		} catch (RuntimeException e) {
			Throwable cause = e;
			// Walks the cause chain, since the exit may arrive wrapped inside another runtime
			// exception.
			while (cause != null && !(cause instanceof Attempted)) {
				cause = cause.getCause();
			}
			if (cause == null) {
				throw e;
			}
		} finally {
			System.setSecurityManager(previous);
		}
	}
}
