/*
 * Declares an activity that adds nothing to BaseActivity.
 */
package dk.jaldedex.common.activities;

public class MainActivity extends BaseActivity {
}
