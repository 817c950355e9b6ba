package io.doorbell.android;

public final class R
{
    public static final class dimen
    {
        public static final int form_side_padding = 0x7f090010;
    }

    public static final class string
    {
        public static final int doorbell_cancel = 0x7f080019;
        public static final int doorbell_email_hint = 0x7f08001a;
        public static final int doorbell_message_hint = 0x7f08001b;
        public static final int doorbell_send = 0x7f08001c;
        public static final int doorbell_sending = 0x7f08001d;
        public static final int doorbell_title = 0x7f08001e;
        public static final int doorbell_version = 0x7f08001f;
    }
}
