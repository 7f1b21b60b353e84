package com.google.android.location.localizer;

import com.google.android.location.data.ModelRequest;
import com.google.android.location.utils.logging.Logger;

import java.util.LinkedList;

/**
 * Stack of {@link ModelRequest}s. This stack is partially ordered and has the
 * following rules:
 * <ol>
 * <li> A {@link ModelRequest} of type LEVEL is always considered more recent
 * than a request of type LEVEL_SELECTOR. Thus calling
 * {@link #getNextRequest()} will always return requests of type LEVEL
 * first.</li>
 * <li> On a push event, the same request added previously to the stack will be
 * made more recent, thus replacing the previous one. In other words, the
 * purpose of this stack is to keep track of as many different requests as
 * possible, but in a way that the most recently used requests are always the
 * first one out when {@link #getNextRequest()} is called. This behavior would
 * be better explained with an example:
 *
 * <pre>
 * stack.addRequest(req0);
 * stack.addRequest(req1);
 * stack.addRequest(req2);
 * stack.addRequest(req0);
 * stack.addRequest(req3);
 * stack.getNextRequest();   // call this method 3 times
 * stack.getNextRequest();   //     |
 * stack.getNextRequest();   //     +--> these returned levels will be respectively
 *                           //          req3, req0, req2 (req1 was dropped, the capacity is 3)
 * </pre>
 */
public class ModelRequestStack {
    /**
     * Each type gets its own stack of capacity 3. A LEVEL_SELECTOR request is served only when no
     * LEVEL request is queued, so keeping them apart is what gives LEVEL requests priority.
     */
    private UniqueStack<ModelRequest> levelSelectorRequests
            = new UniqueStack<ModelRequest>(3);
    private UniqueStack<ModelRequest> levelRequests
            = new UniqueStack<ModelRequest>(3);

    /**
     * Only LEVEL and LEVEL_SELECTOR requests are stored. A request of any other type is logged and
     * dropped.
     */
    public void addRequest(ModelRequest request) {
        switch (request.getType()) {
            case LEVEL_SELECTOR:
                levelSelectorRequests.push(request);
                break;
            case LEVEL:
                levelRequests.push(request);
                break;
            default:
                Logger.w("ModelRequestQueue", "Programming error: unknown indoor request type: " +
                        request.getType());
        }
    }

    /**
     * Returns null and logs when both stacks are empty, so callers should check hasRequest()
     * first.
     */
    public ModelRequest getNextRequest() {
        ModelRequest request = null;
        if (!levelRequests.isEmpty()) {
            request = levelRequests.pop();
        } else if (!levelSelectorRequests.isEmpty()) {
            request = levelSelectorRequests.pop();
        } else {
            Logger.w("ModelRequestQueue",
                    "Programming error: trying to get next request when there's none");
        }
        return request;
    }

    public boolean hasRequest() {
        return !levelRequests.isEmpty() || !levelSelectorRequests.isEmpty();
    }

    /**
     * A stack of unique elements with a maximum capacity. If a capacity is
     * reached when inserting a new element, the oldest entry is removed from
     * the stack.
     *
     * @param <T>
     *            type of the elements in the stack. Needs to have a proper
     *            implementation of {@link Object#equals(Object)}.
     */
    private static class UniqueStack<T> {
        /**
         * size mirrors the list length and never exceeds capacity.
         */
        private final int capacity;
        private final LinkedList<T> linkedList;
        private int size = 0;

        public UniqueStack(int capacity) {
            this.capacity = capacity;
            linkedList = new LinkedList<T>();
        }

        public void push(T element) {
            // An equal element is removed before being re-added at the front. This moves it to
            // most recent without duplicating it, and size grows only for an element that was not
            // already present.
            boolean containedElement = linkedList.remove(element);
            linkedList.addFirst(element);
            if (!containedElement) {
                // Once the stack is full, the tail entry, which is the oldest, is dropped. With
                // capacity 3 and pushes a, b, c, d, the stack becomes d, c, b.
                if (size < capacity) {
                    size++;
                } else {
                    // Remove older entry.
                    linkedList.removeLast();
                }
            }
        }

        /**
         * LinkedList.getFirst throws NoSuchElementException on an empty list, so check isEmpty()
         * before calling.
         */
        public T pop() {
            T result = linkedList.getFirst();
            linkedList.removeFirst();
            size--;
            return result;
        }

        public boolean isEmpty() {
            return size == 0;
        }
    }
}
