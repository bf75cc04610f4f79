/*
 * Exercises RoundRobinArray through an anonymous subclass that keys entries by app name and takes
 * OK from AppEntity. OK entries sit ahead of down ones, and next cycles through only the OK ones.
 * update moves an entry between the two groups as its state changes. next fails when no entry is
 * OK or too many tries fail, and add fails when the array is full.
 */
package com.sylaza.register.routing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class RoundRobinArrayTest {

	private static RoundRobinArray<AppEntity> array(int maxLength) {
		return new RoundRobinArray<AppEntity>(AppEntity.class, maxLength) {
			@Override
			protected String getKey(AppEntity entity) {
				return entity.getName();
			}

			@Override
			protected boolean isOK(AppEntity entity) {
				return entity.isOK();
			}
		};
	}

	private static AppEntity app(String name, boolean ok) {
		AppEntity entity = new AppEntity(name);
		entity.setOK(ok);
		return entity;
	}

	private static String next(RoundRobinArray<AppEntity> rra, int times) throws RoundRobinException {
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < times; i++) {
			// 5 is the largest number of tries each next may make.
			names.append(rra.next(5).getName()).append(' ');
		}
		return names.toString().trim();
	}

	@Test
	public void servesOkEntriesInTurnAndFollowsUpdates() throws Exception {
		RoundRobinArray<AppEntity> rra = array(8);
		AppEntity a = app("app-a", true);
		AppEntity b = app("app-b", false);
		AppEntity c = app("app-c", true);
		rra.add(a);
		rra.add(b);
		rra.add(c);
		// A second entry keyed app-a is ignored: print is unchanged and the first app-a is still
		// served.
		rra.add(app("app-a", false));
		// Y marks an OK slot and N a down one: a and c come before b.
		assertEquals("[Y,Y,N, ,...]", rra.print());
		assertEquals("app-a app-c app-a app-c", next(rra, 4));

		b.setOK(true);
		rra.update(b);
		// After its update, b is served along with a and c.
		assertEquals("app-a app-c app-b app-a", next(rra, 4));

		a.setOK(false);
		rra.update(a);
		c.setOK(false);
		rra.update(c);
		assertEquals("app-b app-b", next(rra, 2));
		a.setOK(true);
		rra.update(a);
		// With a back, the two OK entries lead again and c follows; getKeys maps each name to its
		// slot, so c is at 2.
		assertEquals("[Y,Y,N, ,...]", rra.print());
		assertEquals(2, (int) rra.getKeys().get("app-c"));
	}

	@Test
	public void failsWhenFullEmptyOrOutOfTries() throws Exception {
		// Capacity 2; a third add throws the full message ending in that number.
		RoundRobinArray<AppEntity> rra = array(2);
		assertFails(rra, "轮循数组为空");
		rra.add(app("app-a", false));
		// One entry that is not OK still counts as an empty array.
		assertFails(rra, "轮循数组为空");
		AppEntity b = app("app-b", true);
		rra.add(b);
		try {
			rra.add(app("app-c", true));
			fail();
		} catch (RoundRobinException e) {
			assertEquals("轮循数组已满2", e.getMessage());
		}
		// an entry that went down without an update still sits in the served block
		b.setOK(false);
		// next checks isOK on each try, so five tries on b alone hit the limit.
		assertFails(rra, "轮循超出最大尝试次数5");
	}

	private static void assertFails(RoundRobinArray<AppEntity> rra, String message) {
		try {
			rra.next(5);
			fail(message);
		} catch (RoundRobinException e) {
			// Only the prefix is compared, so text after it does not matter.
			assertTrue(e.getMessage(), e.getMessage().startsWith(message));
		}
	}
}
