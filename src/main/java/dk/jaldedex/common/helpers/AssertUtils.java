/*
 * Argument-checking helpers that throw when a check fails and otherwise return the checked value,
 * so a call can wrap an expression inline. assertNonNull, assertNotEmpty on a null list, and
 * assertEquals and assertOneOf on null input raise NullPointerException. Every other failure
 * raises IllegalArgumentException. Each message is built by createAndLogAssertMessage from the
 * check's name plus the optional caller text. The null-tolerant variants test for null first, then
 * delegate to the strict check, nesting their own prefix into the message.
 */
package dk.jaldedex.common.helpers;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;

public class AssertUtils {

	@NonNull
	private static String createAndLogAssertMessage(@NonNull  final String func, @Nullable final String message) {
		// A null message yields just the function name, such as "assertThat"; otherwise the caller
		// text follows a colon, as in "assertThat: bad id".
		return func + ((message != null) ? ": " + message : "");
	}

	public static boolean assertThat(final boolean condition) {
		return assertThat(null, condition);
	}

	public static boolean assertThat(@Nullable final String message, final boolean condition) {
		if (!condition) throw new IllegalArgumentException(createAndLogAssertMessage("assertThat", message));
		return true;
	}

	public static int assertNonNegative(final int value) {
		return assertNonNegative(null, value);
	}

	public static int assertNonNegative(@Nullable final String message, final int value) {
		if (value < 0) throw new IllegalArgumentException(createAndLogAssertMessage("assertNonNegative", message));
		return value;
	}

	@Nullable
	public static Integer assertNullOrNonNegative(@Nullable final String message, @Nullable final Integer arg) {
		// The prefixed message is passed on as caller text, so a negative value fails with
		// "assertNonNegative: assertNullOrNonNegative: msg", while null is returned unchanged.
		return (arg != null) ? assertNonNegative(createAndLogAssertMessage("assertNullOrNonNegative", message), arg) : null;
	}

	@NonNull
	public static <S extends CharSequence> S assertNonEmpty(@Nullable final S seq) {
		return assertNonEmpty(null, seq);
	}

	@NonNull
	public static <S extends CharSequence> S assertNonEmpty(@Nullable final String message, @Nullable final S seq) {
		// A null sequence fails here with a NullPointerException whose message starts
		// "assertNonNull", before any length check; an empty one then fails with
		// IllegalArgumentException.
		final S checkedSeq = assertNonNull(message, seq);
		if (checkedSeq.length() == 0) throw new IllegalArgumentException(createAndLogAssertMessage("assertNonEmpty", message));
		return checkedSeq;
	}

	@Nullable
	public static <S extends CharSequence> S assertNullOrNonEmpty(@Nullable final S seq) {
		return assertNullOrNonEmpty(null, seq);
	}

	@Nullable
	public static <S extends CharSequence> S assertNullOrNonEmpty(@Nullable final String message, @Nullable final S seq) {
		// Null is returned as is; an empty non-null sequence fails with the nested message
		// "assertNonEmpty: assertNullOrNonEmpty: msg".
		return (seq != null) ? assertNonEmpty(createAndLogAssertMessage("assertNullOrNonEmpty", message), seq) : null;
	}

	@Nullable
	public static <T> T assertNull(@Nullable final T ref) {
		return assertNull(null, ref);
	}

	@Nullable
	public static <T> T assertNull(@Nullable final String message, @Nullable final T ref) {
		if (ref != null) throw new IllegalArgumentException(createAndLogAssertMessage("assertNull", message));
		// Returns null typed as T so the call can stand in an assignment.
		return null;
	}

	@NonNull
	public static <T> T assertNonNull(@Nullable final T ref) {
		// Unlike the overload below, this throws a NullPointerException with no message.
		if (ref == null) throw new NullPointerException();
		return ref;
	}

	@NonNull
	public static <T> T assertNonNull(final @Nullable String message, @Nullable final T ref) {
		if (ref == null) throw new NullPointerException(createAndLogAssertMessage("assertNonNull", message));
		return ref;
	}

	public static <T extends List> T assertNotEmpty(@Nullable final T list) {
		return assertNotEmpty(null, list);
	}

	public static <T extends List> T assertNotEmpty(@Nullable final String message, @Nullable final T list) {
		// A null list is a NullPointerException and an empty one an IllegalArgumentException, both
		// carrying the same message text.
		if (list == null) throw new NullPointerException(createAndLogAssertMessage("assertNotEmpty", message));
		if (list.isEmpty()) throw new IllegalArgumentException(createAndLogAssertMessage("assertNotEmpty", message));
		return list;
	}

	public static void assertNonNullTogether(@Nullable final String message, @NonNull final Object... objs) {
		// The first element sets the expected state: all must be non-null if it is, otherwise all
		// null. So (a, null) fails and (null, null) passes. At least one element is required,
		// since an empty array makes objs[0] throw ArrayIndexOutOfBoundsException.
		if (objs[0] != null) {
			for (Object obj : objs) {
				if (obj == null) throw new IllegalArgumentException(createAndLogAssertMessage("assertNonNullTogether", message));
			}
		} else {
			for (Object obj : objs) {
				if (obj != null) throw new IllegalArgumentException(createAndLogAssertMessage("assertNonNullTogether", message));
			}
		}
	}

	public static void assertNullAndNonNull(@Nullable final String message, @Nullable final Object obj1, @Nullable final Object obj2) {
		// Passes only when exactly one argument is null; both null or both non-null fail.
		if ((obj1 == null) == (obj2 == null)) throw new IllegalArgumentException(createAndLogAssertMessage("assertNullAndNonNull", message));
	}

	public static void assertEquals(@Nullable final String message, @Nullable final String a, @Nullable final String b) {
		// Two nulls are not treated as equal; they fail here as a NullPointerException.
		if ((a == null) || (b == null)) throw new NullPointerException(createAndLogAssertMessage("assertEquals", message));
		if (!a.equals(b)) throw new IllegalArgumentException(createAndLogAssertMessage("assertEquals", message));
	}

	public static void assertEquals(@Nullable final String a, @Nullable final String b) {
		assertEquals(null, a, b);
	}

	@SafeVarargs
	public static <T> void assertOneOf(@Nullable final String message, @Nullable final T value, @Nullable final T ... options) {
		// Only a null options array is rejected; null entries inside it never match, since equals
		// returns false for null.
		if ((value == null) || (options == null)) {
			throw new NullPointerException(createAndLogAssertMessage("assertOneOf", message));
		}
		for (T op : options) {
			if (value.equals(op)) return;
		}
		// Reached only when no option equals value, which includes an empty options array.
		throw new IllegalArgumentException(createAndLogAssertMessage("assertOneOf", message));
	}

}
