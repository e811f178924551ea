package com.assaabloy.styling;

/* A dummy java class to get java / kotlin test coverage scores. */
class Dummy {
    final static class CallFromTestsOnly {

        private CallFromTestsOnly() {
        }

        /**
         * Creates both private-constructor classes so their constructors count as covered.
         */
        static void ensureConstructorCoverage() {
            new CallFromTestsOnly();
            new Dummy();
        }

    }

    private Dummy() {
    }
}
