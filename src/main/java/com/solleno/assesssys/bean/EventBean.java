/*
 * Groups three nested classes that each hold a single public, mutable string, set only through
 * their constructor.
 */
package com.solleno.assesssys.bean;

public class EventBean {
    /**
     * Being static, each nested class can be created without an EventBean instance.
     */
    public static class ExitPage{
        public String string;
        public ExitPage(String value) {
            this.string=value;
        }
    }
    public static class ExitApp{
        public String string;
        public ExitApp(String value) {
            this.string=value;
        }
    }

    public static class SendData{
        public String string;
        public SendData(String value){
            this.string=value;
        }
    }
}
