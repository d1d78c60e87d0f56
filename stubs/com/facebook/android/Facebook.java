// Stand-in for the Facebook SDK's legacy com.facebook.android.Facebook: a type only.
package com.facebook.android;

public class Facebook {
}
