package standin.provider;

/**
 * Stand-in for the phone's call log provider (authority call_log): the calls table.
 */
public class CallLogProviderStandIn extends TableProvider {
    @Override
    protected String[] schema() {
        return new String[]{
                "CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, date INTEGER, duration INTEGER, type INTEGER)"
        };
    }
}
