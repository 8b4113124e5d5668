// Stands in for a PI/PO system: Simple Query, object read and WSDL of Repository and Directory, the Directory's channel and change list services, XI sender channels (messages run through their integrated configuration), adapter message monitoring, alert retrieval and the program's agent component (recording, transport export and list).
package com.garravan.integration.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.garravan.commons.xi.XiMessage;
import com.garravan.commons.xi.XiMessageData;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;

import static com.garravan.integration.standin.SystemStandInServer.StandInException;
import static com.garravan.integration.standin.SystemStandInServer.body;
import static com.garravan.integration.standin.SystemStandInServer.childElements;
import static com.garravan.integration.standin.SystemStandInServer.childText;
import static com.garravan.integration.standin.SystemStandInServer.escapeXml;
import static com.garravan.integration.standin.SystemStandInServer.files;
import static com.garravan.integration.standin.SystemStandInServer.first;
import static com.garravan.integration.standin.SystemStandInServer.inside;
import static com.garravan.integration.standin.SystemStandInServer.parseXml;
import static com.garravan.integration.standin.SystemStandInServer.query;
import static com.garravan.integration.standin.SystemStandInServer.readProperties;
import static com.garravan.integration.standin.SystemStandInServer.requireMethod;
import static com.garravan.integration.standin.SystemStandInServer.send;
import static com.garravan.integration.standin.SystemStandInServer.soapOperation;
import static com.garravan.integration.standin.SystemStandInServer.soapResponse;
import static com.garravan.integration.standin.SystemStandInServer.stringArray;
import static com.garravan.integration.standin.SystemStandInServer.subfolders;
import static com.garravan.integration.standin.SystemStandInServer.withoutXmlDeclaration;

/**
 * An object of Repository or Directory is pi/{rep|dir}/{type}/{name}.properties (link parameters
 * key or objectId, version, swcGuid, and one entry per Simple Query column: NAME, NAMESPACE,
 * SWCV, MODIFYDATE, MODIFYUSER, TEXT) with its content beside it in {name}.xml and {name}.wsdl.
 */
final class PiStandIn {

    /**
     * Imitates the PI/PO HTTP and SOAP interfaces the program calls: it reads objects, messages,
     * alerts and change lists from folders under the given folder and writes back whatever the
     * calls change. No credentials are checked, though PI asks for basic authentication. Of the
     * methods that change files, only integrationDirectoryApi, xiSenderChannel and alertRetrieve
     * are synchronized on the instance; recording and transportExport are not.
     */
    private static final String XML = "text/xml; charset=utf-8";
    private static final String QUERY_DATE_FORMAT = "dd.MM.yyyy HH:mm:ss";
    private static final List<String> LINK_PARAMETERS = List.of("key", "objectId", "version", "swcGuid");

    private final Path folder;
    private final ObjectMapper objectMapper = new ObjectMapper();

    PiStandIn(Path folder) {
        this.folder = folder;
    }

    void repository(HttpExchange exchange) throws IOException {
        requireMethod(exchange, "GET");
        String path = exchange.getRequestURI().getPath();
        String registry = path.substring(1, 4);
        Map<String, List<String>> parameters = query(exchange);
        switch (path.substring(4)) {
            case "/support/SimpleQuery" -> send(exchange, 200, "text/html; charset=utf-8", simpleQuery(registry, parameters));
            case "/support/about" -> send(exchange, 200, "text/html; charset=utf-8", read(folder.resolve(registry).resolve("about.html")));
            case "/read/ext" -> send(exchange, 200, XML, read(findObject(registry, first(parameters, "type"), parameters, ".xml")));
            case "/wsdl" -> send(exchange, 200, XML, read(findObject(registry, null, parameters, ".wsdl")));
            default -> throw new StandInException(404, "No such page: " + path);
        }
    }

    /**
     * One row per object of the queried types, with the columns the result parameters ask for;
     * changedSince keeps the objects changed after it.
     */
    private String simpleQuery(String registry, Map<String, List<String>> parameters) throws IOException {
        List<String> columns = parameters.getOrDefault("result", List.of());
        Date changedSince = toDate(first(parameters, "changedSince"));
        StringBuilder html = new StringBuilder("<html><body><table border=\"1\"><tr>");
        columns.forEach(column -> html.append("<th>").append(escapeXml(column)).append("</th>"));
        html.append("</tr>\n");
        // Only types, result and changedSince are read. Further selection parameters of the Simple
        // Query page, such as software component versions, are ignored, so every stored object of
        // a type comes back.
        for (String type : parameters.getOrDefault("types", List.of())) {
            for (PiObject object : objects(registry, type)) {
                if (changedSince != null && !object.modified().after(changedSince)) {
                    continue;
                }
                html.append("<tr>");
                for (String column : columns) {
                    html.append("<td>").append("RA_XILINK".equals(column) ? link(registry, type, object) : escapeXml(object.property(column))).append("</td>");
                }
                html.append("</tr>\n");
            }
        }
        return html.append("</table></body></html>").toString();
    }

    private static String link(String registry, String type, PiObject object) {
        StringBuilder href = new StringBuilder("/").append(registry).append("/read/ext?type=").append(escapeXml(type));
        for (String parameter : LINK_PARAMETERS) {
            if (object.property(parameter) != null) {
                href.append("&amp;").append(parameter).append('=').append(escapeXml(object.property(parameter)));
            }
        }
        String text = object.property("NAME") != null ? object.property("NAME") : object.id();
        return "<a href=\"" + href + "\">" + escapeXml(text) + "</a>";
    }

    /**
     * The object named by key (and version and swcGuid when given) that has content with that
     * suffix; without a version the last one listed.
     */
    private Path findObject(String registry, String type, Map<String, List<String>> parameters, String suffix) throws IOException {
        String key = first(parameters, "key");
        String version = first(parameters, "version");
        String swcGuid = first(parameters, "swcGuid");
        List<Path> typeFolders = type != null ? List.of(inside(folder.resolve(registry), type)) : subfolders(folder.resolve(registry));
        Path found = null;
        for (Path typeFolder : typeFolders) {
            for (PiObject object : objects(typeFolder)) {
                if (object.matches(key, version, swcGuid) && Files.isRegularFile(object.content(suffix))) {
                    found = object.content(suffix);
                }
            }
        }
        if (found == null) {
            throw new StandInException(404, String.format("No object %s (version %s, swc %s) with %s content", key, version, swcGuid, suffix));
        }
        return found;
    }

    /**
     * The adapter engine's messaging system properties page lists pi/systemProperties.properties,
     * a "name = value" line each.
     */
    void systemProperties(HttpExchange exchange) throws IOException {
        requireMethod(exchange, "GET");
        Properties properties = readProperties(findFile(folder.resolve("systemProperties.properties")));
        StringBuilder html = new StringBuilder("<html><body><pre>\n");
        for (String name : new TreeSet<>(properties.stringPropertyNames())) {
            html.append(escapeXml(name)).append(" = ").append(escapeXml(properties.getProperty(name))).append('\n');
        }
        send(exchange, 200, "text/html; charset=utf-8", html.append("</pre></body></html>").toString());
    }

    /**
     * The Directory's CommunicationChannelService and ChangeListService: a channel is read by its
     * key, a change waits in pi/changelists/{changeListId}/ until the change list is activated,
     * which makes it the channel's new version.
     */
    synchronized void integrationDirectoryApi(HttpExchange exchange) throws IOException {
        requireMethod(exchange, "POST");
        Element operation = soapOperation(body(exchange));
        Path changeLists = folder.resolve("changelists");
        String changeListId = childText(operation, "ChangeListID");
        // Only reading and changing a channel and creating, activating and reverting a change list
        // are handled. PI's CommunicationChannelService also queries, creates and deletes
        // channels; any other operation ends in 500 here.
        String content = switch (operation.getLocalName()) {
            case "CommunicationChannelReadRequest" -> withoutXmlDeclaration(Files.readString(channel(operation).content(".xml"), StandardCharsets.UTF_8));
            case "ChangeListCreateRequest" -> {
                String newChangeListId = UUID.randomUUID().toString().replace("-", "");
                Files.createDirectories(changeLists.resolve(newChangeListId));
                yield "<ChangeListID>" + newChangeListId + "</ChangeListID>";
            }
            case "CommunicationChannelChangeRequest" -> {
                Element channel = childElements(operation).stream().filter(element -> "CommunicationChannel".equals(element.getLocalName())).findFirst()
                    .orElseThrow(() -> new StandInException(500, "No CommunicationChannel in the change request"));
                Path changeList = existingChangeList(changeLists, changeListId);
                Files.writeString(changeList.resolve(channel(channel).file().getFileName().toString().replace(".properties", ".xml")), toXml(channel), StandardCharsets.UTF_8);
                yield "";
            }
            case "ChangeListActivateRequest" -> {
                Path changeList = existingChangeList(changeLists, changeListId);
                for (Path changed : files(changeList, ".xml")) {
                    Path properties = inside(folder.resolve("dir").resolve("Channel"), SystemStandInServer.baseName(changed, ".xml") + ".properties");
                    Properties channel = readProperties(properties);
                    // Activation gives a random version id and the current time and keeps no
                    // former version, whereas PI's Directory keeps the object's history.
                    channel.setProperty("version", UUID.randomUUID().toString().replace("-", ""));
                    channel.setProperty("MODIFYDATE", new SimpleDateFormat(QUERY_DATE_FORMAT).format(new Date()));
                    try (Writer writer = Files.newBufferedWriter(properties, StandardCharsets.UTF_8)) {
                        channel.store(writer, "Activated in change list " + changeListId);
                    }
                    Files.move(changed, properties.resolveSibling(changed.getFileName()), StandardCopyOption.REPLACE_EXISTING);
                }
                Files.delete(changeList);
                yield "";
            }
            case "ChangeListRevertRequest" -> {
                Path changeList = existingChangeList(changeLists, changeListId);
                for (Path changed : files(changeList, "")) {
                    Files.delete(changed);
                }
                Files.delete(changeList);
                yield "";
            }
            default -> throw new StandInException(500, "Unknown operation " + operation.getLocalName());
        };
        send(exchange, 200, XML, soapResponse(operation, content));
    }

    private PiObject channel(Element element) throws IOException {
        Element channelId = childElements(element).stream().filter(child -> "CommunicationChannelID".equalsIgnoreCase(child.getLocalName())).findFirst()
            .orElseThrow(() -> new StandInException(500, "No CommunicationChannelID"));
        String key = Stream.of("PartyID", "ComponentID", "ChannelID").map(name -> Objects.toString(childText(channelId, name), "")).collect(Collectors.joining("|"));
        return objects("dir", "Channel").stream().filter(object -> object.matches(key, null, null)).findFirst()
            .orElseThrow(() -> new StandInException(500, "No channel " + key));
    }

    private static Path existingChangeList(Path changeLists, String changeListId) {
        Path changeList = inside(changeLists, String.valueOf(changeListId));
        if (!Files.isDirectory(changeList)) {
            throw new StandInException(500, "No open change list " + changeListId);
        }
        return changeList;
    }

    private static String toXml(Element element) {
        try {
            StringWriter writer = new StringWriter();
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.transform(new DOMSource(element), new StreamResult(writer));
            return writer.toString();
        } catch (Exception ex) {
            throw new StandInException(500, "Can't write XML: " + ex.getMessage());
        }
    }

    void adapterMessageMonitoring(HttpExchange exchange) throws IOException {
        requireMethod(exchange, "POST");
        Element operation = soapOperation(body(exchange));
        List<Message> messages = messages();
        String content = switch (operation.getLocalName()) {
            case "getMessagesByIDs" -> {
                List<String> messageIds = stringArray(operation, "messageIds");
                List<String> referenceIds = stringArray(operation, "referenceIds");
                List<String> correlationIds = stringArray(operation, "correlationIds");
                yield messageList(messages.stream().filter(message -> messageIds.contains(message.field("messageID"))
                    || referenceIds.contains(message.field("referenceID"))
                    || correlationIds.contains(message.field("correlationID"))).toList());
            }
            case "getMessagesWithSuccessors" -> messageList(withSuccessors(messages, stringArray(operation, "messageIds")));
            case "getMessageList" -> messageList(filtered(messages, operation));
            case "getLogEntries" -> {
                Path log = message(messages, childText(operation, "messageKey")).file("log");
                StringBuilder entries = new StringBuilder("<rpl:Response>");
                if (Files.isRegularFile(log)) {
                    for (String line : Files.readAllLines(log, StandardCharsets.UTF_8)) {
                        entries.append("<AuditLogEntryData><localizedText>").append(escapeXml(line)).append("</localizedText></AuditLogEntryData>");
                    }
                }
                yield entries.append("</rpl:Response>").toString();
            }
            case "getMessageBytesJavaLangStringBoolean" -> {
                Path payload = message(messages, childText(operation, "messageKey")).file("msg");
                yield "<rpl:Response>" + (Files.isRegularFile(payload) ? Base64.getEncoder().encodeToString(Files.readAllBytes(payload)) : "") + "</rpl:Response>";
            }
            default -> throw new StandInException(500, "Unknown operation " + operation.getLocalName());
        };
        send(exchange, 200, XML, soapResponse(operation, content));
    }

    /**
     * An XI sender channel of the adapter engine: the channel (party:component:channel) must exist
     * in the Directory, and the integrated configuration of the message's sender and interface
     * processes the received XI message. It is kept in pi/messages/ as the sender side's message;
     * each receiver of the configuration gets the message that follows it, with its own id, the
     * receiver's interface and the payload as received (the stand-in runs no mappings).
     */
    synchronized void xiSenderChannel(HttpExchange exchange) throws IOException {
        requireMethod(exchange, "POST");
        String channel = String.valueOf(first(query(exchange), "channel"));
        // The channel comes from the channel query parameter as party:component:channel and is
        // only checked for existence. Its adapter type and direction are not looked at, so any
        // stored channel is accepted as an XI sender channel.
        if (objects("dir", "Channel").stream().noneMatch(object -> object.matches(channel.replace(':', '|'), null, null))) {
            throw new StandInException(404, "No sender channel " + channel);
        }
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        received.writeBytes(("Content-Type: " + exchange.getRequestHeaders().getFirst("Content-Type") + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        received.writeBytes(body(exchange));
        XiMessageData xi = XiMessage.parse(received.toByteArray()).getFirstXiMessageData();
        String icoKey = String.join("|", Objects.toString(xi.getSenderParty(), ""), xi.getSenderComponent(), xi.getInterfaceName(), xi.getInterfaceNamespace(), "", "");
        PiObject ico = objects("dir", "AllInOne").stream().filter(object -> object.matches(icoKey, null, null)).findFirst()
            .orElseThrow(() -> new StandInException(500, "No integrated configuration " + icoKey));
        String qualityOfService = xi.getQualityOfService() == null ? "EO" : xi.getQualityOfService().replaceAll("[a-z]", "");
        writeMessage(xi.getMessageId(), null, "OUTBOUND", qualityOfService, xi.getInterfaceNamespace(), xi.getInterfaceName(), received.toByteArray());
        Element configuration = parseXml(Files.readAllBytes(ico.content(".xml"))).getDocumentElement();
        // Every receiverInterface in the configuration gets a message. Receiver rules and
        // conditions, which PI evaluates to pick receivers, play no part here.
        for (int i = 0; i < configuration.getElementsByTagNameNS("*", "receiverInterface").getLength(); i++) {
            Element receiverInterface = (Element) configuration.getElementsByTagNameNS("*", "receiverInterface").item(i);
            Element receiver = childElements(receiverInterface.getParentNode()).stream().filter(element -> "receiver".equals(element.getLocalName())).findFirst()
                .orElseThrow(() -> new StandInException(500, "No receiver in " + icoKey));
            String messageId = UUID.randomUUID().toString();
            String namespace = childText(receiverInterface, "namespace");
            String name = childText(receiverInterface, "name");
            String delivered = new String(received.toByteArray(), StandardCharsets.ISO_8859_1)
                .replace(">" + xi.getMessageId() + "<", ">" + messageId + "<")
                .replaceFirst("<SAP:Interface namespace=\"[^\"]*\">[^<]*</SAP:Interface>", "<SAP:Receiver><SAP:Party>" + escapeXml(childText(receiver, "partyID"))
                    + "</SAP:Party><SAP:Service>" + escapeXml(childText(receiver, "componentID")) + "</SAP:Service></SAP:Receiver><SAP:Interface namespace=\""
                    + escapeXml(namespace) + "\">" + escapeXml(name) + "</SAP:Interface>");
            writeMessage(messageId, xi.getMessageId(), "INBOUND", qualityOfService, namespace, name, delivered.getBytes(StandardCharsets.ISO_8859_1));
        }
        // The answer is empty even for a best-effort call, while PI returns the synchronous
        // response message.
        send(exchange, 200, XML, "");
    }

    private void writeMessage(String messageId, String parentId, String direction, String qualityOfService, String namespace, String name, byte[] content)
        throws IOException {
        Path messages = Files.createDirectories(folder.resolve("messages"));
        String now = DatatypeFactory.newDefaultInstance().newXMLGregorianCalendar(new GregorianCalendar()).toXMLFormat();
        // Each message is stored with status success and equal start and end times at once, and
        // nothing is delivered to a receiver channel. The monitor therefore shows no waiting,
        // retrying or failed messages unless such files are placed in the folder.
        Files.writeString(inside(messages, messageId + ".xml"), "<AdapterFrameworkData><messageID>" + messageId + "</messageID><messageKey>" + messageId
            + "\\" + direction + "</messageKey>" + (parentId != null ? "<parentID>" + parentId + "</parentID>" : "") + "<direction>" + direction
            + "</direction><qualityOfService>" + qualityOfService + "</qualityOfService><status>success</status><startTime>" + now + "</startTime><endTime>"
            + now + "</endTime><interface><name>" + escapeXml(name) + "</name><namespace>" + escapeXml(namespace) + "</namespace></interface></AdapterFrameworkData>",
            StandardCharsets.UTF_8);
        Files.write(inside(messages, messageId + ".msg"), content);
    }

    /**
     * Messages are pi/messages/{name}.xml, each an AdapterFrameworkData element; {name}.log holds
     * the audit log (a line an entry) and {name}.msg the stored message.
     */
    private List<Message> messages() throws IOException {
        List<Message> messages = new ArrayList<>();
        for (Path file : files(folder.resolve("messages"), ".xml")) {
            String xml = withoutXmlDeclaration(Files.readString(file, StandardCharsets.UTF_8));
            messages.add(new Message(file, parseXml(xml.getBytes(StandardCharsets.UTF_8)).getDocumentElement(), xml));
        }
        return messages;
    }

    private static Message message(List<Message> messages, String messageKey) {
        return messages.stream()
            .filter(message -> message.field("messageKey") != null && message.field("messageKey").equals(messageKey))
            .findFirst()
            .orElseThrow(() -> new StandInException(500, "No message with key " + messageKey));
    }

    /**
     * The messages and, transitively, those whose parent or reference is one of them.
     */
    private static List<Message> withSuccessors(List<Message> messages, List<String> messageIds) {
        Set<String> ids = new HashSet<>(messageIds);
        boolean grown = true;
        while (grown) {
            grown = false;
            for (Message message : messages) {
                if (message.field("messageID") != null && !ids.contains(message.field("messageID"))
                    && (ids.contains(message.field("parentID")) || ids.contains(message.field("referenceID")))) {
                    grown |= ids.add(message.field("messageID"));
                }
            }
        }
        return messages.stream().filter(message -> ids.contains(message.field("messageID"))).toList();
    }

    /**
     * Newest first; each filter element other than archive must equal the message's field of that
     * name.
     */
    private static List<Message> filtered(List<Message> messages, Element operation) {
        Map<String, String> filter = new LinkedHashMap<>();
        for (Element filterElement : childElements(operation)) {
            if ("filter".equals(filterElement.getLocalName())) {
                // Each criterion is compared for equality with the stored field of the same name.
                // PI's monitoring reads fromTime and toTime as a range over the message time
                // instead.
                childElements(filterElement).stream()
                    .filter(criterion -> !"archive".equals(criterion.getLocalName()) && !criterion.getTextContent().isBlank())
                    .forEach(criterion -> filter.put(criterion.getLocalName(), criterion.getTextContent().trim()));
            }
        }
        String maxMessages = childText(operation, "maxMessages");
        return messages.stream()
            .filter(message -> filter.entrySet().stream().allMatch(criterion -> criterion.getValue().equals(message.field(criterion.getKey()))))
            .sorted(Comparator.comparingLong(Message::startTime).reversed())
            .limit(maxMessages != null ? Long.parseLong(maxMessages) : Long.MAX_VALUE)
            .toList();
    }

    private static String messageList(List<Message> messages) {
        StringBuilder list = new StringBuilder("<rpl:Response><list>");
        messages.forEach(message -> list.append(message.xml()));
        return list.append("</list></rpl:Response>").toString();
    }

    /**
     * Alerts wait for their consumer in pi/alerts/{consumer}/ (JSON or XML files); a retrieved
     * alert is consumed and moves to the consumed/ subfolder.
     */
    synchronized void alertRetrieve(HttpExchange exchange) throws IOException {
        requireMethod(exchange, "POST");
        Element operation = soapOperation(body(exchange));
        String consumerId = childText(operation, "ConsumerID");
        Path consumerFolder = inside(folder.resolve("alerts"), String.valueOf(consumerId));
        if (!Files.isDirectory(consumerFolder)) {
            throw new StandInException(500, "Unknown alert consumer " + consumerId);
        }
        String maxAlerts = childText(operation, "MaxAlerts");
        StringBuilder alerts = new StringBuilder();
        Path consumed = Files.createDirectories(consumerFolder.resolve("consumed"));
        for (Path alert : files(consumerFolder, "").stream().limit(maxAlerts != null ? Long.parseLong(maxAlerts) : Long.MAX_VALUE).toList()) {
            String text = Files.readString(alert, StandardCharsets.UTF_8).strip();
            alerts.append("<AlertPayload>").append(text.startsWith("{") ? escapeXml(text) : withoutXmlDeclaration(text)).append("</AlertPayload>");
            Files.move(alert, consumed.resolve(alert.getFileName()), StandardCopyOption.REPLACE_EXISTING);
        }
        send(exchange, 200, XML, soapResponse(operation, alerts.toString()));
    }

    /**
     * The agent component's integration type per web application is kept in
     * pi/recording/{webApplicationId}.properties and sent back.
     */
    void recording(HttpExchange exchange) throws IOException {
        requireMethod(exchange, "POST");
        Element operation = soapOperation(body(exchange));
        if (!"updateIntegrationType".equals(operation.getLocalName())) {
            throw new StandInException(500, "Unknown operation " + operation.getLocalName());
        }
        String webApplicationId = childText(operation, "webApplicationId");
        String integrationType = childText(operation, "integrationType");
        Path recordingFolder = Files.createDirectories(folder.resolve("recording"));
        Properties recording = new Properties();
        recording.setProperty("integrationType", String.valueOf(integrationType));
        try (Writer writer = Files.newBufferedWriter(inside(recordingFolder, webApplicationId + ".properties"), StandardCharsets.UTF_8)) {
            recording.store(writer, "Recording settings sent by the program");
        }
        send(exchange, 200, XML, soapResponse(operation, "<rpl:webApplicationId>" + escapeXml(webApplicationId)
            + "</rpl:webApplicationId><rpl:integrationType>" + escapeXml(integrationType) + "</rpl:integrationType>"));
    }

    /**
     * Zips the content of the requested Repository objects (by key and software component) or of
     * the Directory objects in the requested folders (their SWCV column); the request, the file
     * and the transport (transport.json: registry, type FILE, date, user and the object versions
     * it holds) are kept in pi/transports/{transportId}/. The transports service lists them.
     */
    void transportExport(HttpExchange exchange) throws IOException {
        requireMethod(exchange, "POST");
        byte[] request = body(exchange);
        JsonNode requestJson = objectMapper.readTree(request);
        String path = exchange.getRequestURI().getPath();
        if (path.endsWith("/transports")) {
            send(exchange, 200, "application/json", transports(path.contains("/repository/") ? "rep" : "dir", requestJson.path("transportType").asText("FILE")));
            return;
        }
        Set<Path> contents = new LinkedHashSet<>();
        if (path.endsWith("/repository/export")) {
            for (JsonNode object : requestJson.path("objects")) {
                String key = object.path("key").asText(null);
                String swcId = object.path("swcId").asText(null);
                // the export holds the object's current version: the one changed last
                PiObject current = null;
                for (Path typeFolder : subfolders(folder.resolve("rep"))) {
                    for (PiObject piObject : objects(typeFolder)) {
                        if (piObject.matches(key, null, swcId) && Files.isRegularFile(piObject.content(".xml"))
                            && (current == null || !piObject.modified().before(current.modified()))) {
                            current = piObject;
                        }
                    }
                }
                if (current != null) {
                    contents.add(current.content(".xml"));
                } else {
                    throw new StandInException(404, String.format("Object %s of type %s (key %s) not found in software component %s",
                        object.path("name").asText(), object.path("type").asText(), key, swcId));
                }
            }
        } else if (path.endsWith("/directory/export")) {
            Set<String> folders = new HashSet<>();
            requestJson.path("folders").forEach(folderName -> folders.add(folderName.asText()));
            for (Path typeFolder : subfolders(folder.resolve("dir"))) {
                for (PiObject piObject : objects(typeFolder)) {
                    if (folders.contains(piObject.property("SWCV")) && Files.isRegularFile(piObject.content(".xml"))) {
                        contents.add(piObject.content(".xml"));
                    }
                }
            }
            if (contents.isEmpty()) {
                throw new StandInException(404, "No Directory objects in folders " + folders);
            }
        } else {
            throw new StandInException(404, "No such service: " + path);
        }
        ByteArrayOutputStream exportFile = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(exportFile)) {
            for (Path content : contents) {
                zip.putNextEntry(new ZipEntry(folder.relativize(content).toString().replace('\\', '/')));
                zip.write(Files.readAllBytes(content));
                zip.closeEntry();
            }
        }
        String transportId = UUID.randomUUID().toString().replace("-", "");
        Path transportFolder = Files.createDirectories(folder.resolve("transports").resolve(transportId));
        Files.write(transportFolder.resolve("request.json"), request);
        Files.write(transportFolder.resolve("export.zip"), exportFile.toByteArray());
        Map<String, Object> transport = new LinkedHashMap<>();
        transport.put("registry", path.endsWith("/repository/export") ? "rep" : "dir");
        transport.put("transportType", "FILE");
        transport.put("MODIFYDATE", new SimpleDateFormat(QUERY_DATE_FORMAT).format(new Date()));
        List<Map<String, String>> objects = new ArrayList<>();
        for (Path content : contents) {
            PiObject object = new PiObject(content, readProperties(content.resolveSibling(SystemStandInServer.baseName(content, ".xml") + ".properties")));
            Map<String, String> reference = new LinkedHashMap<>();
            reference.put("type", content.getParent().getFileName().toString());
            reference.put("objectId", object.id());
            reference.put("versionId", object.property("version"));
            reference.put("swcId", object.property("swcGuid"));
            objects.add(reference);
        }
        transport.put("objects", objects);
        objectMapper.writeValue(transportFolder.resolve("transport.json").toFile(), transport);
        Map<String, String> result = new LinkedHashMap<>();
        result.put("exportFile", Base64.getEncoder().encodeToString(exportFile.toByteArray()));
        result.put("transportId", transportId);
        send(exchange, 200, "application/json", objectMapper.writeValueAsBytes(result));
    }

    /**
     * The transports of one registry and type (FILE or CTS) in pi/transports/, each folder's
     * transport.json with its folder name as transportId.
     */
    private byte[] transports(String registry, String transportType) throws IOException {
        List<JsonNode> transports = new ArrayList<>();
        for (Path transportFolder : subfolders(folder.resolve("transports"))) {
            Path transportFile = transportFolder.resolve("transport.json");
            if (!Files.isRegularFile(transportFile)) {
                continue;
            }
            ObjectNode transport = (ObjectNode) objectMapper.readTree(transportFile.toFile());
            if (registry.equals(transport.path("registry").asText()) && transportType.equals(transport.path("transportType").asText("FILE"))) {
                transports.add(transport.put("transportId", transportFolder.getFileName().toString()));
            }
        }
        return objectMapper.writeValueAsBytes(transports);
    }

    private List<PiObject> objects(String registry, String type) throws IOException {
        return objects(inside(folder.resolve(registry), type));
    }

    private static List<PiObject> objects(Path typeFolder) throws IOException {
        List<PiObject> objects = new ArrayList<>();
        for (Path file : files(typeFolder, ".properties")) {
            objects.add(new PiObject(file, readProperties(file)));
        }
        return objects;
    }

    private static byte[] read(Path file) throws IOException {
        return Files.readAllBytes(findFile(file));
    }

    private static Path findFile(Path file) {
        if (!Files.isRegularFile(file)) {
            throw new StandInException(404, "No file " + file.getFileName());
        }
        return file;
    }

    private static Date toDate(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            return new SimpleDateFormat(QUERY_DATE_FORMAT).parse(value.trim());
        } catch (ParseException ex) {
            throw new StandInException(400, "Date not in form " + QUERY_DATE_FORMAT + ": " + value);
        }
    }

    private record PiObject(Path file, Properties properties) {

        String property(String name) {
            String value = properties.getProperty(name);
            return value == null || value.isBlank() ? null : value.trim();
        }

        String id() {
            return property("key") != null ? property("key") : property("objectId");
        }

        boolean matches(String key, String version, String swcGuid) {
            return key != null && key.equals(id())
                && (version == null || version.equals(property("version")))
                && (swcGuid == null || swcGuid.equalsIgnoreCase(property("swcGuid")));
        }

        /**
         * An object without a change date counts as changed at the start of time.
         */
        Date modified() {
            Date modified = toDate(property("MODIFYDATE"));
            return modified != null ? modified : new Date(0);
        }

        Path content(String suffix) {
            return file.resolveSibling(SystemStandInServer.baseName(file, ".properties") + suffix);
        }
    }

    private record Message(Path file, Element element, String xml) {

        String field(String name) {
            return childText(element, name);
        }

        Path file(String extension) {
            return file.resolveSibling(SystemStandInServer.baseName(file, ".xml") + "." + extension);
        }

        long startTime() {
            String startTime = field("startTime");
            return startTime == null ? Long.MIN_VALUE
                : DatatypeFactory.newDefaultInstance().newXMLGregorianCalendar(startTime).toGregorianCalendar().getTimeInMillis();
        }
    }
}
