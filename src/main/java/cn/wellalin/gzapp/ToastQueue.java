/*
 * Holds pending toast messages in a bounded first-in, first-out queue and records whether the last
 * poll returned a message.
 */
package cn.wellalin.gzapp;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ToastQueue {

    static class Item {

        public final String text;
        public final int duration;

        public Item(String text, int duration) {
            this.text = text;
            this.duration = duration;
        }
    }

    private Queue<Item> queue = new ConcurrentLinkedQueue<>();

    private boolean showing = false;

    public void push(String text, int duration) {
        // This drops the oldest message, so the queue never exceeds six items. For example, with
        // six queued, one is removed and the new one brings the count back to six.
        if (queue.size() > 5) {
            queue.poll();
        }
        queue.offer(new Item(text, duration));
    }

    public Item poll() {
        Item ret = queue.poll();
        // Becomes false once the queue is drained.
        showing = ret != null;
        return ret;
    }

    public int size() {
        return queue.size();
    }

    public boolean isShowing() {
        return showing;
    }
}
