/*
 * Operating system families Platform.getPlatform distinguishes; Other catches every remaining
 * name.
 */
package app.error;

public enum OperatingSystem
{

    Windows,
    Linux,
    MacOS,
    Other
}
