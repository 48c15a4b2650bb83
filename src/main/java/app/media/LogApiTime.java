package app.media;

final class LogApiTime extends P0.j_2 implements O0.a_2 {
    final String api;
    final long endTime;
    final long startTime;


    LogApiTime(String api, long endTime, long startTime) {
        super(0);
        this.api = api;
        this.endTime = endTime;
        this.startTime = startTime;
    }

    @Override
    public final String a() {
        return "Process time to getApiManager [" + this.api + "]: " + (this.endTime - this.startTime);
    }
}
