/*
 * Provides REST endpoints for managing database aliases, their table sets and their table and
 * column display settings, and for revealing an alias's stored password. Every endpoint first
 * asserts full administration rights. The table-level endpoints then also require the alias to be
 * active. Endpoints that change data load the alias through AliasService, modify it in memory,
 * save it with updateAlias and then write a manual audit entry built from the before and after
 * values. Database reachability and schema metadata come from DatabaseFactory. Failures are thrown
 * as exceptions, which the handler methods in this class turn into 400 or 406 responses carrying
 * small JSON flags or translated messages.
 */
package com.valdador.dbexplorer.alias;

import com.google.common.collect.ImmutableMap;
import com.valdador.dbexplorer.alias.data.DataController;
import com.valdador.dbexplorer.alias.dto.AliasDto;
import com.valdador.dbexplorer.alias.dto.ColumnDto;
import com.valdador.dbexplorer.alias.dto.SchemaDto;
import com.valdador.dbexplorer.alias.dto.SimpleTableDto;
import com.valdador.dbexplorer.alias.dto.TableDto;
import com.valdador.dbexplorer.alias.dto.TablesSetDto;
import com.valdador.dbexplorer.alias.exception.AliasExistsException;
import com.valdador.dbexplorer.alias.exception.AliasNotActiveException;
import com.valdador.dbexplorer.alias.exception.InvalidJdbcUrlException;
import com.valdador.dbexplorer.alias.exception.TableSetAlreadyExistsException;
import com.valdador.dbexplorer.alias.settings.ColumnSettings;
import com.valdador.dbexplorer.alias.settings.TableSettings;
import com.valdador.dbexplorer.audit.AuditTypes;
import com.valdador.dbexplorer.context.UserContext;
import com.valdador.dbexplorer.database.ConnectionString;
import com.valdador.dbexplorer.database.Database;
import com.valdador.dbexplorer.database.DatabaseFactory;
import com.valdador.dbexplorer.database.DatabaseType;
import com.valdador.dbexplorer.database.exception.DatabaseNotAvailableException;
import com.valdador.dbexplorer.util.authorization.AuthorizationHelper;
import com.valdador.dbexplorer.util.web.rest.RestController;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.audit.builder.ManualAuditBuilder;
import com.valdador.pwfl.translation.Translator;
import com.valdador.pwfl.translation.Translators;
import com.valdador.pwfl.web.support.ajax.RestResult;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.enhydra.shark.api.RootException;
import org.enhydra.shark.utilities.MiscUtilities;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * The exception handlers declared in this class apply to requests handled by this controller, so
 * the response shapes they produce, such as the invalidJdbcUrl or databaseNotAvailable flags, are
 * what clients of these endpoints see.
 */
@Controller
public class AliasController extends RestController {
    //region Fields

    private static final Logger log = LoggerFactory.getLogger(AliasController.class);
    private static final Pattern JDBC_URL_PATTERN = Pattern.compile(
            "^jdbc:(postgresql|postgres|sqlserver|oracle|db2):.*",
            Pattern.CASE_INSENSITIVE);
    private final AliasService aliasService;
    private final DatabaseFactory databaseFactory;
    private final AuthorizationHelper authorizationHelper;
    private final UserService userService;

    //endregion

    @RequestMapping(value = "/aliases", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<?> add(@RequestBody AliasDto newAlias) {
        // The callback passed here does nothing; only getPassword passes one with behaviour, which
        // records a failed reveal.
        authorizationHelper.assertFullAdministrationRights(() -> {
        });
        // Captured before any work so the audit entry spans the whole operation.
        Date started = new Date();
        try {
            // The URL is validated only for JDBC-URL aliases. An invalid or blank URL throws
            // InvalidJdbcUrlException before anything is built or saved, and handleInvalidJdbcUrl
            // turns it into a 400 response with {"invalidJdbcUrl": true}.
            boolean isJdbcUrlConfig = newAlias.getIsJdbcUrlConfig();
            if (isJdbcUrlConfig) {
                this.validateJdbcUrl(newAlias.getJdbcUrl());
            }
            Alias alias = new Alias(newAlias.getName(), ConnectionString.toDomain(newAlias.getConnectionString()));
            alias.setIsActive(newAlias.getIsActive());
            alias.setIsJdbcUrlConfig(isJdbcUrlConfig);
            alias.setLogging(newAlias.getLogging());
            // A missing flag in the request defaults to true, so an alias is exposed to external
            // sources unless the client explicitly sends false.
            alias.setAvailableInExternalSources(BooleanUtils.toBooleanDefaultIfNull(newAlias.getAvailableInExternalSources(), true));
            aliasService.addAlias(alias);
            // The audit entry is written only after addAlias returns, so a duplicate alias
            // produces no add entry.
            auditAliasOperation(started, AuditTypes.AUDIT_ALIAS_ADD, alias, null);
            AliasDto aliasDto = new AliasDto(alias);
            aliasDto.setDisplayedName(resolveDisplayedName(aliasDto));
            return new ResponseEntity<>(aliasDto, HttpStatus.OK);
        } catch (AliasExistsException ex) {
            // A duplicate alias is reported as 406 with a flag body rather than an error message,
            // so the client can show its own text.
            return new ResponseEntity<>(ImmutableMap.of("aliasAlreadyExists", true), HttpStatus.NOT_ACCEPTABLE);
        }
    }

    /**
     * Rejects null, empty and whitespace-only URLs before the pattern is tried, so the matcher
     * never receives null.
     */
    private void validateJdbcUrl(String jdbcUrl) throws InvalidJdbcUrlException {
        if (StringUtils.isBlank(jdbcUrl) || !JDBC_URL_PATTERN.matcher(jdbcUrl).matches()) {
            throw new InvalidJdbcUrlException();
        }
    }

    @RequestMapping(value = "/system/aliases", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<?> addSystemAlias() {
        authorizationHelper.assertFullAdministrationRights(() -> {
        });
        Date started = new Date();
        try {
            // The service builds the system alias itself and no request body is read. The
            // system-specific audit below records the JDBC URL from the wrapped connection string
            // instead of the individual host and port fields.
            Alias systemAlias = aliasService.addSystemAlias();
            auditSystemAliasOperation(started, AuditTypes.AUDIT_ALIAS_ADD, systemAlias);
            AliasDto aliasDto = new AliasDto(systemAlias);
            aliasDto.setDisplayedName(resolveDisplayedName(aliasDto));
            return new ResponseEntity<>(aliasDto, HttpStatus.OK);
        } catch (AliasExistsException ex) {
            return new ResponseEntity<>(ImmutableMap.of("aliasAlreadyExists", true), HttpStatus.NOT_ACCEPTABLE);
        }
    }

    @RequestMapping(value = "/aliases/{aliasId}", method = RequestMethod.PUT)
    @ResponseBody
    public AliasDto update(@PathVariable Long aliasId, @RequestBody AliasDto updatedAlias) {
        authorizationHelper.assertFullAdministrationRights(() -> {
        });
        Date started = new Date();
        // This instance supplies the before values for the audit diff; the alias fetched next is
        // the one that is modified and saved.
        Alias oldAlias = getAlias(aliasId);
        // When the client sends no password, the stored one is copied into the request DTO so the
        // connection string built from it below keeps the existing password.
        if (updatedAlias.getPassword() == null) {
            updatedAlias.setPassword(oldAlias.getWrappedConnectionString().getPassword());
        }
        Alias alias = getAlias(aliasId);
        boolean isJdbcUrlConfig = updatedAlias.getIsJdbcUrlConfig();
        // Validation runs before any setter and before updateAlias, so a bad JDBC URL persists
        // nothing.
        if (isJdbcUrlConfig) {
            this.validateJdbcUrl(updatedAlias.getJdbcUrl());
        }
        alias.setName(updatedAlias.getName());
        alias.setConnectionStringDomain(ConnectionString.toDomain(updatedAlias.getConnectionString()));
        alias.setIsActive(updatedAlias.getIsActive());
        alias.setLogging(updatedAlias.getLogging());
        // As in add, a missing external-sources flag resets the value to true rather than keeping
        // the stored one.
        alias.setAvailableInExternalSources(BooleanUtils.toBooleanDefaultIfNull(updatedAlias.getAvailableInExternalSources(), true));
        alias.setIsJdbcUrlConfig(isJdbcUrlConfig);
        aliasService.updateAlias(alias);
        auditAliasOperation(started, AuditTypes.AUDIT_ALIAS_UPDATE, alias, oldAlias);
        AliasDto aliasDto = new AliasDto(alias);
        aliasDto.setDisplayedName(resolveDisplayedName(aliasDto));
        return aliasDto;
    }

    @RequestMapping(value = "/aliases/{aliasId}", method = RequestMethod.DELETE)
    @ResponseBody
    public ResponseEntity<Void> delete(@PathVariable Long aliasId) {
        authorizationHelper.assertFullAdministrationRights(() -> {
        });
        Date started = new Date();
        // Loaded before deletion because the audit needs the alias's values after it is gone. The
        // system flag selects which audit format is written.
        Alias aliasToDelete = aliasService.getAlias(aliasId);
        aliasService.deleteAlias(aliasId);
        if (aliasToDelete.getIsSystemAlias()) {
            auditSystemAliasOperation(started, AuditTypes.AUDIT_ALIAS_DELETE, aliasToDelete);
        } else {
            auditAliasOperation(started, AuditTypes.AUDIT_ALIAS_DELETE, aliasToDelete, null);
        }
        return new ResponseEntity<>(HttpStatus.NO_CONTENT);
    }

    @RequestMapping(value = "/aliases", method = RequestMethod.GET)
    @ResponseBody
    public List<AliasDto> getAll(HttpServletRequest request) {
        authorizationHelper.assertFullAdministrationRights(() -> {
        });
        log.info("Requesting {}", request.getRequestURI());

        List<Alias> aliases = aliasService.getAliases();

        // An alias whose DTO conversion throws is logged at info level and dropped from the list,
        // so one broken alias does not fail the whole listing.
        List<AliasDto> aliasDtos = aliases.stream()
                .map(alias -> {
                    try {
                        return AliasDto.from(alias);
                    } catch (Exception e) {
                        log.info("Exception while fetching alias: {}, message: {}", alias.getName(), e.getMessage());
                        return null;
                    }
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toList());

        // Inactive aliases get a translated suffix on their displayed name; see
        // resolveDisplayedName.
        aliasDtos.forEach(aliasDto -> {
            aliasDto.setDisplayedName(resolveDisplayedName(aliasDto));
        });

        return aliasDtos;
    }

    @RequestMapping(value = "/aliases/{aliasId}/refreshschema", method = RequestMethod.POST)
    @ResponseBody
    public void refreshSchema(@PathVariable Long aliasId) {
        authorizationHelper.assertFullAdministrationRights(() -> {
        });
        validateAliasIsActive(aliasId);

        Alias alias = aliasService.getAlias(aliasId);
        // Reachability is checked first so an unreachable database becomes a
        // DatabaseNotAvailableException. handleDatabaseNotAvailable logs it and answers 406 with
        // {"databaseNotAvailable": true}.
        if (databaseFactory.isAvailable(alias.getWrappedConnectionString())) {
            // The extra true argument to create is used only here; the schema is then refreshed
            // through the returned Database.
            Database database = databaseFactory.create(alias.getWrappedConnectionString(), true);
            database.updateSchema();
        } else {
            throw new DatabaseNotAvailableException();
        }
    }

    @RequestMapping(value = "/aliases/{aliasId}/tablessets", method = RequestMethod.GET)
    @ResponseBody
    public List<TablesSetDto> getTablesSets(@PathVariable Long aliasId) {
        authorizationHelper.assertFullAdministrationRights(() -> {
        });
        validateAliasIsActive(aliasId);

        Alias alias = getAlias(aliasId);
        // Tables stored without a schema are given the alias's default schema before conversion,
        // so the client always receives a schema name. Each such table opens a Database through
        // getDefaultSchema.
        for (TablesSet tableSet : alias.getTablesSets()) {
            this.normalizeTablesInSet(tableSet);
        }
        return TablesSetDto.from(alias);
    }

    @RequestMapping(value = "/aliases/{aliasId}/tablessets", method = RequestMethod.POST)
    @ResponseBody
    public TablesSetDto addTablesSet(@PathVariable Long aliasId, @RequestBody TablesSetDto newSet) {
        authorizationHelper.assertFullAdministrationRights(() -> {
        });
        validateAliasIsActive(aliasId);
        Date started = new Date();
        String newTableSetName = newSet.getName();
        TablesSet set = new TablesSet(newTableSetName, newSet.getTables());
        Alias alias = getAlias(aliasId);
        // The comparison ignores case, so with an existing set "Sales", a new set named "SALES" is
        // rejected with TableSetAlreadyExistsException. The handler answers that with 400 and the
        // translated message.
        validateTableSetDoesNotExists(newTableSetName, alias.getTablesSets().stream().map(TablesSet::getName).toList());
        alias.addTablesSet(set);
        aliasService.updateAlias(alias);
        // No extra parameters are given, so the entry holds only the set name and its tables.
        auditTableSetOperation(started, AuditTypes.AUDIT_TABLE_SET_ADD, set, null);
        return new TablesSetDto(alias, set);
    }

    @RequestMapping(value = "/aliases/{aliasId}/tablessets/{setId}", method = RequestMethod.PUT)
    @ResponseBody
    public TablesSetDto updateTablesSet(@PathVariable Long aliasId, @PathVariable Long setId, @RequestBody TablesSetDto newSet) {
        authorizationHelper.assertFullAdministrationRights(() -> {
        });
        validateAliasIsActive(aliasId);
        Date started = new Date();
        Alias alias = getAlias(aliasId);
        TablesSet set = alias.getTablesSet(setId);
        Map<String, Object> params = new LinkedHashMap<>();
        // The old table list is captured before any change, because the set object is modified in
        // place below and the audit needs the before value.
        params.put("dbex.audit.tableset.oldtables",
                set.getTables().stream().map(SimpleTableDto::toString).collect(Collectors.joining(", ")));
        // Set names stay unique within the alias, ignoring case, as on add.
        validateTableSetDoesNotExists(newSet.getName(),
                alias.getTablesSets().stream().filter(other -> other != set).map(TablesSet::getName).toList());

        // The set is first saved with an empty table list, and then saved again below with its new
        // name and tables, giving two updateAlias calls per request.
        set.setTablesNames(new ArrayList<>());
        aliasService.updateAlias(alias);

        set.setName(newSet.getName());
        set.setTablesNames(newSet.getTables());
        aliasService.updateAlias(alias);
        // The entry lists the new name and tables first, followed by the old tables from params,
        // because LinkedHashMap keeps insertion order.
        auditTableSetOperation(started, AuditTypes.AUDIT_TABLE_SET_UPDATE, set, params);
        return new TablesSetDto(alias, set);
    }

    @RequestMapping(value = "/aliases/{aliasId}/tablessets/{setId}", method = RequestMethod.DELETE)
    @ResponseBody
    public void deleteTablesSet(@PathVariable Long aliasId, @PathVariable Long setId) {
        authorizationHelper.assertFullAdministrationRights(() -> {
        });
        validateAliasIsActive(aliasId);
        Date started = new Date();
        Alias alias = getAlias(aliasId);
        TablesSet set = alias.getTablesSet(setId);
        // An unknown setId skips the removal, but the alias is still saved and the audit is still
        // called with the looked-up set.
        if (set != null) {
            alias.removeTablesSet(set);
        }
        aliasService.updateAlias(alias);
        auditTableSetOperation(started, AuditTypes.AUDIT_TABLE_SET_DELETE, set, null);
    }

    @RequestMapping(value = "/aliases/{aliasId}/tables", method = RequestMethod.GET)
    @ResponseBody
    public List<TableDto> getTables(@PathVariable Long aliasId) {
        authorizationHelper.assertFullAdministrationRights(() -> {
        });
        validateAliasIsActive(aliasId);

        Alias alias = getAlias(aliasId);
        // Tables are obtained through the factory, so this call reaches the live database rather
        // than only stored settings.
        Set<Table> tables = alias.getTables(databaseFactory);
        return TableDto.from(alias, tables);
    }

    @RequestMapping(value = "/aliases/{aliasId}/schemas", method = RequestMethod.GET)
    @ResponseBody
    public List<SchemaDto> getSchemas(@PathVariable Long aliasId) {
        authorizationHelper.assertFullAdministrationRights(() -> {
        });
        validateAliasIsActive(aliasId);
        Alias alias = getAlias(aliasId);
        // Unlike refreshSchema, an unreachable database does not raise an error here. It yields a
        // one-element list holding SchemaDto.unavailable(), which the client can render as a
        // placeholder.
        boolean available = isAliasAvailable(alias);
        if (available) {
            return SchemaDto.from(alias, alias.getSchemas(databaseFactory));
        } else {
            return Arrays.asList(SchemaDto.unavailable());
        }
    }

    private boolean isAliasAvailable(Alias alias) {
        return databaseFactory.isAvailable(alias.getWrappedConnectionString());
    }

    @RequestMapping(value = "/aliases/{aliasId}/tables", method = RequestMethod.PUT)
    @ResponseBody
    public void updateTable(@PathVariable Long aliasId, @RequestBody TableDto newTable) {
        authorizationHelper.assertFullAdministrationRights(() -> {
        });
        validateAliasIsActive(aliasId);
        Date started = new Date();
        Alias alias = getAlias(aliasId);
        // A separate lookup provides the before snapshot for the audit, while settings from the
        // alias fetched above is the object that is changed and saved.
        TableSettings oldSettings = getAlias(aliasId).getSettings().getTableSettings(newTable.getSchema(), newTable.getName());
        TableSettings settings = alias.getSettings().getTableSettings(newTable.getSchema(), newTable.getName());
        // Null fields in the request leave the stored value unchanged. A display name is trimmed,
        // so "  Orders " is stored as "Orders".
        if (newTable.getDisplayName() != null) {
            settings.setDisplayName(newTable.getDisplayName().trim());
        }
        if (newTable.getLogging() != null) {
            settings.setLogging(newTable.getLogging());
        }
        aliasService.updateAlias(alias);
        auditTableUpdate(started, alias.getId(), oldSettings, settings);
    }

    @RequestMapping(value = "/aliases/{aliasId}/columns", method = RequestMethod.PUT)
    @ResponseBody
    public void updateColumn(@PathVariable Long aliasId, @RequestBody ColumnDto newColumn) {
        authorizationHelper.assertFullAdministrationRights(() -> {
        });
        validateAliasIsActive(aliasId);
        Date started = new Date();
        Alias alias = getAlias(aliasId);
        // This follows the same pattern as updateTable: a separate lookup gives the before value
        // for the audit, and only a non-null display name, trimmed, is applied.
        ColumnSettings oldSettings = getAlias(aliasId).getSettings().getTableSettings(
                newColumn.getSchemaName(), newColumn.getTableName()).getColumnSettings(newColumn.getName());
        TableSettings tableSettings = alias.getSettings().getTableSettings(
                newColumn.getSchemaName(), newColumn.getTableName());
        ColumnSettings settings = tableSettings.getColumnSettings(newColumn.getName());
        if (newColumn.getDisplayName() != null) {
            settings.setDisplayName(newColumn.getDisplayName().trim());
        }
        aliasService.updateAlias(alias);
        // The success flag is always true here, because the audit is reached only after the save
        // returns.
        auditColumnUpdate(started, alias.getId(), tableSettings, oldSettings, settings, true);
    }

    @ResponseBody
    @RequestMapping(value="/aliases/{aliasId}/password", method=RequestMethod.POST)
    public ResponseEntity<?> getPassword(final @PathVariable Long aliasId, final @RequestBody PasswordRequest passwordRequest) throws RootException {
        // The start time is taken before the authorization check so that a denied request can
        // still be audited with a start time through the callback.
        Date started = new Date();
        // Unlike the other endpoints, a denied request here records a failed password reveal.
        authorizationHelper.assertFullAdministrationRights(() -> logPasswordReveal(started, false, aliasId));

        try {
            // Every early return below records a failed reveal before responding, so a rejected
            // request leaves an audit entry.
            if (passwordRequest.password() == null) {
                logPasswordReveal(started, false, aliasId);
                return ResponseEntity.badRequest().build();
            }
            User user = userService.getUser(UserContext.userName());
            // This re-authenticates the current user by digesting the supplied password and
            // comparing the result with the stored user's password value. A mismatch yields 400,
            // not 401.
            boolean correctPassword = MiscUtilities.passwordDigest(passwordRequest.password()).equals(user.getPassword());

            if (!correctPassword) {
                logPasswordReveal(started, false, aliasId);
                return ResponseEntity.badRequest().build();
            }

            Alias alias = aliasService.getAlias(aliasId);
            // Checked after the password so that an unknown alias id is reported as 404 only to a
            // user who has re-entered their password.
            if (alias == null) {
                logPasswordReveal(started, false, aliasId);
                return ResponseEntity.notFound().build();
            }
            String aliasPassword = alias.getWrappedConnectionString().getPassword();
            logPasswordReveal(started, true, aliasId);
            // The plain alias password is returned in a RestResult with success true, after the
            // successful reveal is audited.
            return ResponseEntity.ok(new RestResult(true, aliasPassword));
        } catch (Exception e) {
            logPasswordReveal(started, false, aliasId);
            throw e;
        }
    }

    @ResponseBody
    @ExceptionHandler(AliasNotActiveException.class)
    public ResponseEntity<?> handleAliasNotActive(AliasNotActiveException e) {
        // The body is the translated message built in validateAliasIsActive, which names the
        // alias.
        return new ResponseEntity<>(e.getMessage(), HttpStatus.BAD_REQUEST);
    }

    @ResponseBody
    @ExceptionHandler(TableSetAlreadyExistsException.class)
    public ResponseEntity<String> handleTableSetExists(TableSetAlreadyExistsException e) {
        HttpHeaders headers = new HttpHeaders();
        // The content type is declared as JSON although the body is the exception's message
        // string.
        headers.setContentType(MediaType.APPLICATION_JSON);

        return new ResponseEntity<>(e.getMessage(), headers, HttpStatus.BAD_REQUEST);
    }

    private void validateAliasIsActive(Long aliasId) {
        // This reads the service directly, so aliasId must refer to an existing alias. The message
        // is translated with the DataController translator and receives the alias name as its
        // argument.
        Alias alias = aliasService.getAlias(aliasId);
        if (!alias.getIsActive()) {
            Translator translator = Translators.get(DataController.class);
            throw new AliasNotActiveException(translator.getMessage("dbex.alias.notActive.exception", alias.getName()));
        }
    }

    /**
     * Rejects newTableSetName when any existing name equals it ignoring case. An empty existing
     * list never rejects.
     */
    private void validateTableSetDoesNotExists(String newTableSetName, List<String> existingTableSets) {
        if (existingTableSets.stream().anyMatch(tableSet -> tableSet.equalsIgnoreCase(newTableSetName))) {
            Translator translator = Translators.get(AliasController.class);
            throw new TableSetAlreadyExistsException(translator.getMessage("dbex.tabeset.already.exist.exception"));
        }
    }

    private Alias getAlias(Long aliasId) {
        Alias alias = aliasService.getAlias(aliasId);
        // A missing alias becomes AliasNotFoundException carrying the id, instead of a null that
        // later calls would dereference.
        if (alias == null) {
            throw new AliasNotFoundException(aliasId);
        } else {
            return alias;
        }
    }

    /**
     * Mutates the set's table entries in place, filling in a schema only where it is null. The
     * alias comes from the set itself rather than from the caller.
     */
    private void normalizeTablesInSet(TablesSet set) {
        Alias alias = set.getAlias();
        Set<SimpleTableDto> tables = set.getTables();
        for (SimpleTableDto table : tables) {
            if (table.getSchema() == null) {
                table.setSchema(this.getDefaultSchema(alias));
            }
        }
    }

    private String getDefaultSchema(Alias alias) {
        // Creates a new Database on every call, without the extra flag refreshSchema passes, only
        // to read its default schema name.
        Database database = this.databaseFactory.create(alias.getWrappedConnectionString());
        return database.getDefaultSchemaName();
    }

    @ResponseBody
    @ExceptionHandler(DatabaseNotAvailableException.class)
    public ResponseEntity<?> handleDatabaseNotAvailable(Exception ex) {
        return handle(ex, ImmutableMap.of("databaseNotAvailable", true));
    }

    /**
     * Shared by the 406 handlers: logs the exception with its stack trace at error level and
     * returns the given object as the body.
     */
    private ResponseEntity<?> handle(Exception ex, Object responseObject) {
        log.error(ex.getMessage(), ex);
        return new ResponseEntity<>(responseObject, HttpStatus.NOT_ACCEPTABLE);
    }

    /**
     * With oldAlias null, each parameter holds a single current value. Otherwise each holds "old
     * -> new", so renaming "Sales" to "SalesDW" gives "Sales -> SalesDW", and an unchanged port
     * 5432 gives "5432 -> 5432". The id and system flag are always the current values only.
     */
    private void auditAliasOperation(Date started, AuditTypes type, Alias alias, Alias oldAlias) {
        Map<String, Object> params = new LinkedHashMap<>();
        String changePattern = "%s -> %s";
        String aliasName, aliasRealName, databaseAddress, databasePort, user, password, databaseType, isActive, logging, availableInExternalSources, isJdbcUrlConfigParameter, jdbcUrl;
        boolean isJdbcUrlConfig = alias.getIsJdbcUrlConfig();
        Integer port = alias.getConnectionStringDomain().getPort();
        DatabaseType dbType = alias.getConnectionStringDomain().getType();
        if (oldAlias == null) {
            // Normal logging
            aliasName = alias.getName();
            aliasRealName = alias.getConnectionStringDomain().getCatalog();
            databaseAddress = alias.getConnectionStringDomain().getHost();
            // A null port is written as an empty string rather than "null".
            databasePort = port != null ? port.toString() : "";
            user = alias.getConnectionStringDomain().getUser();
            // The password is always masked, and on update both sides are masked, so the entry
            // never shows whether it changed.
            password = "********";
            // For JDBC-URL aliases the type is left blank, and for the other aliases the JDBC URL
            // is left blank, so only the field that configures the connection is shown.
            databaseType = isJdbcUrlConfig ? "" : dbType.name();
            isActive = alias.getIsActive().toString();
            logging = alias.getLogging().toString();
            availableInExternalSources = alias.getAvailableInExternalSources().toString();
            isJdbcUrlConfigParameter = String.valueOf(isJdbcUrlConfig);
            jdbcUrl = isJdbcUrlConfig ? alias.getConnectionStringDomain().getJdbcUrl() : "";
        } else {
            // Reediting dialog
            aliasName = String.format(changePattern, oldAlias.getName(), alias.getName());
            aliasRealName = String.format(changePattern, oldAlias.getConnectionStringDomain().getCatalog(), alias.getConnectionStringDomain().getCatalog());
            databaseAddress = String.format(changePattern, oldAlias.getConnectionStringDomain().getHost(), alias.getConnectionStringDomain().getHost());
            Integer oldPort = oldAlias.getConnectionStringDomain().getPort();
            databasePort = String.format(changePattern, oldPort != null ? oldPort.toString() : "", port != null ? port.toString() : "");
            user = String.format(changePattern, oldAlias.getConnectionStringDomain().getUser(), alias.getConnectionStringDomain().getUser());
            password = String.format(changePattern, "********", "********");
            DatabaseType oldDbType = oldAlias.getConnectionStringDomain().getType();
            // Each side uses its own JDBC-URL flag, so switching from a host configuration to a
            // URL gives, for example, "POSTGRESQL -> ".
            databaseType = String.format(changePattern, oldAlias.getIsJdbcUrlConfig() ? "" : oldDbType.name(), isJdbcUrlConfig ? "" : dbType.name());
            isActive = String.format(changePattern, oldAlias.getIsActive(), alias.getIsActive());
            logging = String.format(changePattern, oldAlias.getLogging(), alias.getLogging());
            availableInExternalSources = String.format(changePattern, oldAlias.getAvailableInExternalSources(), alias.getAvailableInExternalSources());
            isJdbcUrlConfigParameter = String.format(changePattern, oldAlias.getIsJdbcUrlConfig(), isJdbcUrlConfig);
            String oldJdbcUrl = oldAlias.getIsJdbcUrlConfig() ? oldAlias.getConnectionStringDomain().getJdbcUrl() : "";
            String newJdbcUrl = isJdbcUrlConfig ? alias.getConnectionStringDomain().getJdbcUrl(): "";
            jdbcUrl = String.format(changePattern, oldJdbcUrl, newJdbcUrl);
        }

        // Keys are inserted in a fixed order, and LinkedHashMap keeps that order in the audit
        // parameters.
        params.put("dbex.audit.alias.id", alias.getId());
        params.put("dbex.audit.alias.name", aliasName);
        params.put("dbex.audit.alias.realName", aliasRealName);
        params.put("dbex.audit.alias.databaseAddress", databaseAddress);
        params.put("dbex.audit.alias.databasePort", databasePort);
        params.put("dbex.audit.alias.isSystem", alias.getIsSystemAlias());
        params.put("dbex.audit.alias.user", user);
        params.put("dbex.audit.alias.password", password);
        params.put("dbex.audit.alias.databaseType", databaseType);
        params.put("dbex.audit.alias.active", isActive);
        params.put("dbex.audit.alias.table.logging", logging);
        params.put("dbex.audit.alias.availableInExternalSources", availableInExternalSources);
        params.put("dbex.audit.alias.isJdbcUrlConfig", isJdbcUrlConfigParameter);
        params.put("dbex.audit.alias.jdbcUrl", jdbcUrl);
        ManualAuditBuilder.getInstance().type(type.getValue())
                .username(UserContext.userName())
                .success(true)
                .params(params)
                .started(started)
                .stopped(new Date())
                .build().log();
    }

    /**
     * Values are recorded as their raw objects rather than "old -> new" strings, and the
     * connection is recorded as the wrapped connection string's JDBC URL instead of separate host
     * and port fields.
     */
    private void auditSystemAliasOperation(Date started, AuditTypes type, Alias alias) {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("dbex.audit.alias.id", alias.getId());
        params.put("dbex.audit.alias.name", alias.getName());
        params.put("dbex.audit.alias.connectionString", alias.getWrappedConnectionString().getJdbcUrl());
        params.put("dbex.audit.alias.isSystem", alias.getIsSystemAlias());
        params.put("dbex.audit.alias.user", alias.getWrappedConnectionString().getUser());
        // The password is masked here as in the regular alias audit.
        params.put("dbex.audit.alias.password", "********");
        params.put("dbex.audit.alias.databaseType", alias.getWrappedConnectionString().getType().name());
        params.put("dbex.audit.alias.active", alias.getIsActive());
        params.put("dbex.audit.alias.table.logging", alias.getLogging());
        params.put("dbex.audit.alias.availableInExternalSources", alias.getAvailableInExternalSources());

        ManualAuditBuilder.getInstance().type(type.getValue())
                .username(UserContext.userName())
                .success(true)
                .params(params)
                .started(started)
                .stopped(new Date())
                .build().log();
    }

    /**
     * Tables are joined with ", ". Any extra parameters are appended after the two standard ones,
     * and an extra key with the same name would overwrite a standard one.
     */
    private void auditTableSetOperation(Date started, AuditTypes type, TablesSet set, Map<String, Object> moreParams) {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("dbex.audit.tablesetname", set.getName());
        params.put("dbex.audit.tableset.tables",
                set.getTables().stream().map(SimpleTableDto::toString).collect(Collectors.joining(", ")));

        if (moreParams != null) {
            params.putAll(moreParams);
        }
        ManualAuditBuilder.getInstance().type(type.getValue())
                .username(UserContext.userName())
                .success(true)
                .params(params)
                .started(started)
                .stopped(new Date())
                .build().log();
    }

    /**
     * The table name and logging change are always recorded, for example "false -> true". The
     * display name appears only when the old or the new value is non-blank, with a missing old
     * value shown as an empty string.
     */
    private void auditTableUpdate(Date started, Long id, TableSettings oldSettings, TableSettings settings) {
        Map<String, Object> params = new LinkedHashMap<>();
        String changePattern = "%s -> %s";
        params.put("dbex.audit.alias.id", id);
        params.put("dbex.audit.alias.table.tableName", settings.getTableName());
        if (StringUtils.isNotBlank(oldSettings.getDisplayName()) || StringUtils.isNotBlank(settings.getDisplayName())) {
            params.put("dbex.audit.alias.table.displayedName", String.format(changePattern, StringUtils.defaultString(oldSettings.getDisplayName()), settings.getDisplayName()));
        }
        params.put("dbex.audit.alias.table.logging", String.format(changePattern, oldSettings.isLogging(), settings.isLogging()));
        ManualAuditBuilder.getInstance().type(AuditTypes.AUDIT_TABLE_CHANGE.getValue())
                .username(UserContext.userName())
                .success(true)
                .params(params)
                .started(started)
                .stopped(new Date())
                .build().log();
    }

    /**
     * The display name is always recorded as "old -> new", even when it did not change. The
     * success value is passed through from the caller.
     */
    private void auditColumnUpdate(Date started, Long id, TableSettings tableSettings, ColumnSettings oldColumnSettings, 
            ColumnSettings columnSettings, boolean success) {
        Map<String, Object> params = new LinkedHashMap<>();
        String changePattern = "%s -> %s";
        params.put("dbex.audit.alias.id", id);
        params.put("dbex.audit.alias.column.tableName", tableSettings.getTableName());
        params.put("dbex.audit.alias.column.columnName", columnSettings.getColumnName());
        params.put("dbex.audit.alias.column.displayedName",
                String.format(changePattern, oldColumnSettings.getDisplayName(), columnSettings.getDisplayName()));

        ManualAuditBuilder.getInstance().type(AuditTypes.AUDIT_COLUMN_CHANGE.getValue())
                .username(UserContext.userName())
                .success(success)
                .params(params)
                .started(started)
                .stopped(new Date())
                .build().log();
    }

    /**
     * Only the alias id is recorded, as a string. The revealed password never enters the audit
     * parameters.
     */
    private void logPasswordReveal(Date started, boolean success, Long aliasId) {
        ManualAuditBuilder.getInstance().type(AuditTypes.AUDIT_PASSWORD_REVEAL.getValue())
                .username(UserContext.userName())
                .success(success)
                .params(ImmutableMap.of("dbex.audit.alias.id", aliasId.toString()))
                .started(started)
                .stopped(new Date())
                .build().log();
    }

    /**
     * An active alias keeps its name. An inactive one gets the translated not-active label in
     * parentheses, so an inactive alias named "Sales" is shown as "Sales (" + label + ")".
     */
    private String resolveDisplayedName(AliasDto alias) {
        Translator translator = Translators.get(AliasController.class);
        return alias.getIsActive()
                ? alias.getName()
                : alias.getName() + " (" + translator.getMessage("dbex.alias.notActive") + ")";
    }

    @ResponseStatus(HttpStatus.BAD_REQUEST)
    @ExceptionHandler(InvalidJdbcUrlException.class)
    public @ResponseBody ResponseEntity<?> handleInvalidJdbcUrl() {
        // The flag body lets the client mark the JDBC URL field as invalid; the status is set both
        // by the annotation and by the returned entity.
        return new ResponseEntity<>(ImmutableMap.of("invalidJdbcUrl", true), HttpStatus.BAD_REQUEST);
    }

    @ResponseStatus(HttpStatus.BAD_REQUEST)
    @ExceptionHandler(HttpMessageNotReadableException.class)
    public @ResponseBody RestResult handleHttpMessageNotReadableException() {
        // Catches request bodies that cannot be parsed, such as malformed JSON, and answers 400
        // with a failed RestResult instead of the framework's default error.
        return new RestResult(false, "Invalid request");
    }

    /**
     * Body of the password reveal request, read from JSON as a single "password" field. A missing
     * field arrives as null and is rejected with 400.
     */
    public record PasswordRequest(String password) {}

    //region Constructors
    @Autowired
    public AliasController(
            final AliasService aliasService,
            final DatabaseFactory databaseFactory,
            final AuthorizationHelper authorizationHelper,
            final UserService userService) {
        // All four collaborators are injected through the constructor and never reassigned, so
        // every request shares the same instances.
        this.aliasService = aliasService;
        this.databaseFactory = databaseFactory;
        this.authorizationHelper = authorizationHelper;
        this.userService = userService;
    }
    //endregion
}
