/*
 * Stand-in for the Firebase client's Transaction.
 */
package com.firebase.client;

public class Transaction {

    public static Result success(MutableData data) {
        return new Result(true);
    }

    public static class Result {
        private final boolean success;

        Result(boolean success) {
            this.success = success;
        }

        boolean isSuccess() {
            return success;
        }
    }

    public interface Handler {
        Result doTransaction(MutableData currentData);

        void onComplete(FirebaseError error, boolean committed, DataSnapshot currentData);
    }
}
