/*
 * Stand-in for the Branch SDK's io.branch.referral.BranchError: why a Branch call failed.
 */
package io.branch.referral;

public class BranchError {

    private final String message;

    public BranchError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
