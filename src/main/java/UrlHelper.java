// ---------------------------------------------------------------------------
// UrlHelper - where the code base is.
//
// The setting "codebase" (a system property: -Dcodebase=URL) points it
// elsewhere; by default it is this machine.
// ---------------------------------------------------------------------------

public class UrlHelper
{
    public static String getBaseUrl()
    {
        // The value is returned as given, with no check that it forms a URL. Without the property,
        // the local default applies.
        return System.getProperty("codebase", "http://localhost/");
    }
}
