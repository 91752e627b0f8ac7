package androidx.coordinatorlayout;

public final class R {
    private R() {
    }

    public static final class attr {
        public static int coordinatorLayoutStyle = 2130903164;
        public static int keylines = 2130903315;
        public static int layout_anchor = 2130903320;
        public static int layout_anchorGravity = 2130903321;
        public static int layout_behavior = 2130903322;
        public static int layout_dodgeInsetEdges = 2130903323;
        public static int layout_insetEdge = 2130903324;
        public static int layout_keyline = 2130903325;
        public static int statusBarBackground = 2130903468;

        private attr() {
        }
    }

    public static final class id {
        public static int bottom = 2131296342;
        public static int end = 2131296413;
        public static int left = 2131296510;
        public static int none = 2131296539;
        public static int right = 2131296562;
        public static int start = 2131296602;
        public static int top = 2131296635;

        private id() {
        }
    }

    public static final class style {
        public static int Widget_Support_CoordinatorLayout = 2131755488;

        private style() {
        }
    }

    public static final class styleable {
        public static int CoordinatorLayout_Layout_android_layout_gravity = 0;
        public static int CoordinatorLayout_Layout_layout_anchor = 1;
        public static int CoordinatorLayout_Layout_layout_anchorGravity = 2;
        public static int CoordinatorLayout_Layout_layout_behavior = 3;
        public static int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
        public static int CoordinatorLayout_Layout_layout_insetEdge = 5;
        public static int CoordinatorLayout_Layout_layout_keyline = 6;
        public static int CoordinatorLayout_keylines = 0;
        public static int CoordinatorLayout_statusBarBackground = 1;
        public static int[] CoordinatorLayout = {2130903315, 2130903468};
        public static int[] CoordinatorLayout_Layout = {16842931, 2130903320, 2130903321, 2130903322, 2130903323,
                2130903324, 2130903325};

        private styleable() {
        }
    }
}
