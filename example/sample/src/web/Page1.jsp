<?xml version="1.0" encoding="UTF-8"?>
<jsp:root version="1.2" xmlns:jsp="http://java.sun.com/JSP/Page" xmlns:f="http://java.sun.com/jsf/core" xmlns:h="http://java.sun.com/jsf/html">
    <f:view>
        <html>
            <body>
                <h:form id="form1">
                    <h:outputText id="title" value="Welcome"/>
                    <h:commandButton id="button1" value="Next" action="case1"/>
                    <h:commandButton id="button2" value="Log in" action="#{Page1.button2_action}"/>
                    <h:commandLink id="hyperlink1" value="Nowhere" action="nowhere"/>
                    <jsp:directive.include file="Footer.jspf"/>
                </h:form>
            </body>
        </html>
    </f:view>
</jsp:root>
