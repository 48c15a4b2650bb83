package app.media;

final class LogInternalPath extends P0.j_2 implements O0.a_2 {
    final String path;


    LogInternalPath(String path) {
        super(0);
        this.path = path;
    }

    @Override
    public final String a() {
        return "check internal root path : " + this.path;
    }
}
