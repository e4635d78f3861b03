package ice.pilots.html4;

/**
 * Passed to LexCallback.progress: how far the lexer has come.
 */
public class ProgressDetail
{
	// bytes of the whole input
	public int totalBytes;

	public ProgressDetail(int totalBytes)
	{
		// Public and not final, so a holder may change it after construction.
		this.totalBytes = totalBytes;
	}
}
