<?xml version="1.0" encoding="UTF-8"?>
<jsp:root version="1.2" xmlns:jsp="http://java.sun.com/JSP/Page" xmlns:f="http://java.sun.com/jsf/core" xmlns:h="http://java.sun.com/jsf/html">
    <f:view>
        <h:form id="form1">
            <h:commandButton id="button1" value="Unclosed" action="case1">
        </h:form>
    </f:view>
</jsp:root>
