package app.media;

final class LogMultipartFile extends P0.j_2 implements O0.a_2 {
    final String path;


    LogMultipartFile(String path) {
        super(0);
        this.path = path;
    }

    @Override
    public final String a() {
        return "add file " + this.path + " to multipart header";
    }
}
