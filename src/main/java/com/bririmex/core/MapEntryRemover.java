/*
 * Implements t6.a_2 through invoke, with two modes chosen by the constructor. With an ASSound
 * target, it hands the key to ASSound.d and returns that result. With a q_2 target, it removes the
 * key from owner.y while holding the owner's lock and returns l_2.a.
 */
package com.bririmex.core;

import g6.l_2;

import v7.q_2;

public final class MapEntryRemover implements t6.a_2 {
    // 0: sound target, 1: q_2 target
    public final int kind;
    /**
     * Holds an ASSound in kind 0 and a q_2 otherwise; invoke casts it to match.
     */
    public final Object target;
    public final int key;

    public MapEntryRemover(ASSound sound, int key) {
        this.kind = 0;
        this.target = sound;
        this.key = key;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return ASSound.d((ASSound) this.target, this.key);
            default:
                {
                    q_2 owner = (q_2) this.target;
                    int key = this.key;
                    // Throws NullPointerException before anything is removed if owner.k is null.
                    owner.k.getClass();
                    // The removal runs under the owner's monitor, so it cannot interleave with
                    // other code that synchronizes on the same owner.
                    synchronized (owner) {
                        owner.y.remove(key);
                    }
                    return l_2.a;
                }
        }
    }

    /**
     * The marker is not stored; it only selects this constructor.
     */
    public MapEntryRemover(q_2 owner, int key, v7.b_2 marker) {
        this.kind = 1;
        this.target = owner;
        this.key = key;
    }
}
