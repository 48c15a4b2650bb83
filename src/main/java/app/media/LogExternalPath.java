package app.media;

final class LogExternalPath extends P0.j_2 implements O0.a_2 {
    final String path;


    LogExternalPath(String path) {
        super(0);
        this.path = path;
    }

    @Override
    public final String a() {
        return "check external root path : " + this.path;
    }
}
