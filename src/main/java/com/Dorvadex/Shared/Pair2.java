/*
 * An immutable pair of two values of any types, set once by the constructor and only read
 * afterwards.
 */
package com.Dorvadex.Shared;

public class Pair2<A, B> {
    private final A first;
    private final B second;

    public Pair2(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public A getFirst() {
        return first;
    }

    public B getSecond() {
        return second;
    }
}
