/*
 * Exercises the package's own collections through their public calls: a hash table that picks
 * random entries, optionally among keys matching a regular expression, a stack and a queue of
 * fixed capacity, iterators over a vector aggregate, and an observable with its observers. Each
 * test builds its own objects, so no state passes between tests.
 */
package es.cyrirex.it.gol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import es.cyrirex.it.gol.iterator.Iterator;
import es.cyrirex.it.gol.iterator.VectorAggregate;
import es.cyrirex.it.gol.observable.AbstractObservable;
import es.cyrirex.it.gol.observable.Observable;
import es.cyrirex.it.gol.observable.Observer;

import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.List;

import org.junit.Test;

/**
 * RandomHashtable, the fixed stack and queue, the iterators and the observable.
 */
public class CollectionsTest {

	@Test
	public void randomPicksOnlyKeysMatchingTheExpression() {
		RandomHashtable table = new RandomHashtable();
		// An empty table gives null rather than throwing.
		assertNull(table.randomKey());
		table.put("user1", "ana");
		table.put("user2", "bob");
		table.put("admin", "eve");
		// Picks are random, so the check is repeated twenty times to make a wrong pick likely to
		// show; two of the three keys match the pattern.
		for (int i = 0; i < 20; i++) {
			assertTrue(((String) table.randomKey("user\\d")).startsWith("user"));
			assertTrue(!"eve".equals(table.randomValue("user.*")));
		}
		// Only one key matches "adm.*", so this pick is fixed.
		assertEquals("eve", table.randomValue("adm.*"));
		assertNull(table.randomKey("nobody"));
		assertTrue(table.containsKey(table.randomKey()));
	}

	@Test
	public void stackIsLastInFirstOutUpToItsDepth() {
		// Capacity 2: push and addElement both fill it, and a third push must throw
		// FullStackException.
		FixedDepthStack stack = new FixedDepthStack(2);
		stack.push("a");
		stack.addElement("b");
		try {
			stack.push("c");
			throw new AssertionError("pushed past the depth");
		} catch (FullStackException expected) {
		}
		// search counts from the top, so the element pushed last is at 1.
		assertEquals(1, stack.search("b"));
		assertEquals("b", stack.pop());
		assertEquals("a", stack.peek());
		stack.pop();
		try {
			// Popping with nothing left throws the standard EmptyStackException.
			stack.pop();
			throw new AssertionError("popped an empty stack");
		} catch (EmptyStackException expected) {
		}
	}

	@Test
	public void queueIsFirstInFirstOutUpToItsLength() {
		// Same capacity rule as the stack, with FullQueueException when full.
		FixedLengthQueue queue = new FixedLengthQueue(2);
		queue.push("a");
		queue.addElement("b");
		try {
			queue.push("c");
			throw new AssertionError("pushed past the length");
		} catch (FullQueueException expected) {
		}
		// Here search counts from the front, so the second element added is at 2, and pop gives
		// back the first one added.
		assertEquals(2, queue.search("b"));
		assertEquals("a", queue.pop());
		assertEquals("b", queue.peek());
		queue.pop();
		try {
			// peek on an empty queue throws EmptyQueueException, not the stack's exception.
			queue.peek();
			throw new AssertionError("peeked an empty queue");
		} catch (EmptyQueueException expected) {
		}
	}

	/**
	 * Walks an iterator by its cursor calls: firstElement positions it, hasMoreElements tests it,
	 * nextElement advances it and currentElement reads at it; elements come back in the order
	 * visited.
	 */
	static List<Object> walk(Iterator it) {
		List<Object> seen = new ArrayList<Object>();
		for (it.firstElement(); it.hasMoreElements(); it.nextElement()) {
			seen.add(it.currentElement());
		}
		return seen;
	}

	@Test
	public void listIteratorGoesForwardAndQueueIteratorBackward() {
		VectorAggregate v = new VectorAggregate();
		v.addElement("a");
		v.addElement("b");
		v.addElement("c");
		v.deleteElement("b");
		assertEquals(List.of("a", "c"), walk(v.createIterator()));
		// The "queue" iterator visits the same elements from last to first, and the deleted
		// element is absent from both walks.
		assertEquals(List.of("c", "a"), walk(v.createIterator("queue")));
		Iterator it = v.createIterator();
		it.lastElement();
		assertEquals("c", it.currentElement());
	}

	@Test
	public void observersAreNotifiedUntilRemoved() {
		List<Observable> seen = new ArrayList<Observable>();
		// Observer is taken by a method reference, so each notification records the subject that
		// sent it.
		Observer observer = seen::add;
		// An empty anonymous subclass is enough because AbstractObservable is abstract but has
		// nothing left to fill in.
		AbstractObservable subject = new AbstractObservable() {
		};
		subject.addObserver(observer);
		subject.notifyObservers();
		subject.removeObserver(observer);
		subject.notifyObservers();
		// The subject appears once: the second notify came after the observer was removed.
		assertEquals(List.of(subject), seen);
	}
}
