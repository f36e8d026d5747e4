/*
 * Implements t6.a_2 by forwarding invoke to one of seven static ASSound methods, chosen by the
 * kind passed at construction, and returning that method's result.
 */
package com.bririmex.core;

public final class SoundSupplier implements t6.a_2 {
    public final int kind;
    public final ASSound sound;

    public SoundSupplier(ASSound sound, int kind) {
        this.kind = kind;
        this.sound = sound;
    }

    @Override
    public final Object invoke() {
        // Kinds 0 to 5 are matched exactly; 6 and any other value, negatives included, call
        // ASSound.i.
        switch (this.kind) {
            case 0:
                return ASSound.b(this.sound);
            case 1:
                return ASSound.g(this.sound);
            case 2:
                return ASSound.f(this.sound);
            case 3:
                return ASSound.c(this.sound);
            case 4:
                return ASSound.j(this.sound);
            case 5:
                return ASSound.e(this.sound);
            default:
                return ASSound.i(this.sound);
        }
    }
}
