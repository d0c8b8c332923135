// Stand-in for the Baidu navigation SDK's route-guide UI callback (com.baidu.navisdk.ui.routeguide.subview.b),
// the type of u's third constructor argument. u keeps it and calls nothing on it.
package com.baidu.navisdk.ui.routeguide.subview;

public interface b {
}
