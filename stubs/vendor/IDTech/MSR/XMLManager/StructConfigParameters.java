/*
 * Stand-in for IDTech's uniMag audio-jack card reader library: the reader's configuration
 * parameters. Nothing in the SDK reads them.
 */
package IDTech.MSR.XMLManager;

public class StructConfigParameters
{
}
