/*
 * Holds one mutable int, given at construction and changeable through the setter; the zero
 * initializer is always overwritten by the constructor.
 */
package qiyi.extension;

public class ConcurrentStreamEntity {
    private int concurrentStream = 0;

    public ConcurrentStreamEntity(int concurrentStream) {
        this.concurrentStream = concurrentStream;
    }

    public int getConcurrentStream() {
        return concurrentStream;
    }

    public void setConcurrentStream(int concurrentStream) {
        this.concurrentStream = concurrentStream;
    }

}
