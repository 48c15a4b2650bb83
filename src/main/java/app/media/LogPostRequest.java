package app.media;

final class LogPostRequest extends P0.j_2 implements O0.a_2 {
    public static final LogPostRequest INSTANCE;


    LogPostRequest() {
        super(0);
    }

    @Override
    public final String a() {
        return "createPostRequest()";
    }

    static {
        INSTANCE = new LogPostRequest();
    }
}
