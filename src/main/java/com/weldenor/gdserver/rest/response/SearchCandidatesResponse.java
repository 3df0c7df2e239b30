package com.weldenor.gdserver.rest.response;

public class SearchCandidatesResponse extends Response {

    public enum ErrorCode {
        NO_DEVICE_ID, NO_STUN_ADDR, NO_STUN_PORT, NO_TURN_ADDR, NO_TURN_PORT, NO_TURN_USER, NO_TURN_PASS,
        NO_CONDIDATES, ERROR
    }

    public SearchCandidatesResponse(ErrorCode errorCode) {
        super(Status.FAILURE, errorCode.name());
    }

    private String candidates;
    private int portRangeStart;
    private int portRangeEnd;

    public SearchCandidatesResponse(String candidates, int portRangeStart, int portRangeEnd) {
        super(Status.SUCCESS);
        this.candidates = candidates;
        this.portRangeStart = portRangeStart;
        this.portRangeEnd = portRangeEnd;
    }

    public String getCandidates() {
        return candidates;
    }

    public int getPortRangeStart() {
        return portRangeStart;
    }

    public int getPortRangeEnd() {
        return portRangeEnd;
    }
}
