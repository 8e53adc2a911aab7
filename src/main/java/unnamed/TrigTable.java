/*
 * Builds static tables at class load. A rounded quarter-wave sine table feeds tanAt, and the
 * fixed-point tangents it returns fill a table mapping scaled tangent values back to angle steps.
 */
package unnamed;

public final class TrigTable {

    private static final int[] sineTable = new int[65];
    private static final byte[] indexTable;

    static {
	int i = 0;
	sineTable[0] = 0;
	sineTable[1] = 26350943;
	// sine quarter-wave via the recurrence s[n] = 2cos(step) * s[n-1] - s[n-2]
	for (i = 2; i < 65; i++) {
	    sineTable[i] = (int) ((sineTable[i - 1] * 2146836866L) >> 30)
		    - sineTable[i - 2];
	}
	for (i = 0; i < 65; i++) {
	    // Adding 8192 before shifting by 14 divides by 16384, rounding to nearest.
	    sineTable[i] += 8192;
	    sineTable[i] >>= 14;
	}
	int j = 0;
	int k = tanAt(0);
	int k0 = tanAt(1);
	// tanAt(0) is 0, so this counts the halvings of tanAt(1), giving the shift that scales
	// tanAt(1) down to 1.
	for (; j < 32 && (k0 >>= 1) > (k >>= 1); j++)
	    ;
	int al[] = new int[64];
	for (i = 0; i < 64; i++) {
	    int i1 = tanAt(i);
	    i1 >>= j;
	    al[i] = i1;
	}

	indexTable = new byte[al[63]];
	byte byte0 = 0;
	while (byte0 < 63) {
	    int j1 = al[byte0];
	    // Every index from al[n] to al[n+1]-1 maps to step n, for n from 0 to 62.
	    for (int k1 = al[byte0 + 1]; j1 < k1; j1++)
		indexTable[j1] = byte0;

	    byte0++;
	}
    }

    /**
     * Uses 256 steps per turn; j is the sine and k the cosine from quadrant lookups, and the
     * result is j/k in 16.16 fixed point.
     */
    private static int tanAt(int i) {
	int i1 = i & 0xff;
	int j = 0;
	if (i1 < 128)
	{
	    if (i1 < 64)
		j = sineTable[i1];
	    else
		j = sineTable[128 - i1];
	} else if (i1 < 192)
	    j = -sineTable[i1 - 128];
	else
	    j = -sineTable[256 - i1];
	int k1 = i & 0xff;
	int k = 0;
	if (k1 < 128)
	{
	    if (k1 < 64)
		k = sineTable[64 - k1];
	    else
		k = -sineTable[k1 - 64];
	} else if (k1 < 192)
	    k = -sineTable[192 - k1];
	else
	    k = sineTable[k1 - 192];
	return (int) (((long) j << 32) / k >> 16);
    }

    public static int clampByte(int i) {
	if (i < 0)
	    i = 0;
	else if (i > 255)
	    i = 255;
	return i;
    }

    private TrigTable() {
    }
}
