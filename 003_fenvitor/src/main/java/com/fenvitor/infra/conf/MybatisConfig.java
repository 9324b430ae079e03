/*
 * Wires MyBatis-Plus for a SQLite database. It adds a pagination interceptor that writes SQLite
 * paging SQL and a SQL injector that gives every mapper a batch insert. It also adds an insert
 * filler that stamps createTime and a datasource hook that makes the database file's folder before
 * each pool opens. The beans do not depend on each other; only the hook has an ordering rule,
 * running before each datasource is created.
 */
package com.fenvitor.infra.conf;

import com.baomidou.dynamic.datasource.creator.DataSourceProperty;
import com.baomidou.dynamic.datasource.event.DataSourceInitEvent;
import com.baomidou.dynamic.datasource.event.EncDataSourceInitEvent;
import com.baomidou.mybatisplus.annotation.DbType;
import com.baomidou.mybatisplus.core.handlers.MetaObjectHandler;
import com.baomidou.mybatisplus.core.injector.AbstractMethod;
import com.baomidou.mybatisplus.core.injector.DefaultSqlInjector;
import com.baomidou.mybatisplus.core.injector.ISqlInjector;
import com.baomidou.mybatisplus.core.metadata.TableInfo;
import com.baomidou.mybatisplus.extension.injector.methods.InsertBatchSomeColumn;
import com.baomidou.mybatisplus.extension.plugins.MybatisPlusInterceptor;
import com.baomidou.mybatisplus.extension.plugins.inner.PaginationInnerInterceptor;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.apache.ibatis.executor.keygen.KeyGenerator;
import org.apache.ibatis.executor.keygen.NoKeyGenerator;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.SqlSource;
import org.apache.ibatis.reflection.MetaObject;
import org.apache.ibatis.session.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;

/**
 * MyBatis-Plus and datasource pieces of the SQLite persistence. The mappers carry @Mapper and are
 * found by MyBatis-Plus' own scan of the application package.
 */
@org.springframework.context.annotation.Configuration
public class MybatisConfig {

    private static final Logger log = LoggerFactory.getLogger(MybatisConfig.class);

    /**
     * Only URLs with this prefix are treated as SQLite files by createSqliteFolder; every other
     * database URL is left alone.
     */
    private static final String SQLITE_URL_PREFIX = "jdbc:sqlite:";

    /**
     * Pages the selects that take a Page, e.g. ModelDownloadFileServiceImpl.downloadFiles.
     */
    @Bean
    public MybatisPlusInterceptor mybatisPlusInterceptor() {
        MybatisPlusInterceptor interceptor = new MybatisPlusInterceptor();
        // DbType.SQLITE makes the interceptor write SQLite's LIMIT and OFFSET form when a select
        // is given a Page.
        interceptor.addInnerInterceptor(new PaginationInnerInterceptor(DbType.SQLITE));
        return interceptor;
    }

    /**
     * The default mapper methods plus DefaultBaseMapper.insertBatchSomeColumn.
     */
    @Bean
    public ISqlInjector sqlInjector() {
        // An anonymous subclass keeps the default method list and only extends it.
        return new DefaultSqlInjector() {
            @Override
            public List<AbstractMethod> getMethodList(Configuration configuration, Class<?> mapperClass, TableInfo tableInfo) {
                // Starts from the standard CRUD methods so every mapper keeps them. The list
                // returned by super is then added to in place.
                List<AbstractMethod> methods = super.getMethodList(configuration, mapperClass, tableInfo);
                // Added for every mapper class, so each one gets an insertBatchSomeColumn
                // statement bound to its own table.
                methods.add(new InsertBatchSomeColumn() {
                    /**
                     * sqlite-jdbc hands back only the last rowid of a multi-row insert, which
                     * MyBatis would write into the first entity; the ids are left unset instead.
                     */
                    @Override
                    protected MappedStatement addInsertMappedStatement(Class<?> mapperClass, Class<?> parameterType, String id,
                                                                       SqlSource sqlSource, KeyGenerator keyGenerator,
                                                                       String keyProperty, String keyColumn) {
                        // NoKeyGenerator with a null key property and column drops the
                        // generated-key step whatever the entity's id type. After a batch insert
                        // the entities' ids stay as they were, so code that needs them must read
                        // them back.
                        return super.addInsertMappedStatement(mapperClass, parameterType, id, sqlSource,
                                NoKeyGenerator.INSTANCE, null, null);
                    }
                });
                return methods;
            }
        };
    }

    /**
     * Stamps create_time (epoch milliseconds) on insert where an entity marks it FieldFill.INSERT
     * and leaves it empty; the expiry clean-ups compare against it.
     */
    @Bean
    public MetaObjectHandler metaObjectHandler() {
        return new MetaObjectHandler() {
            @Override
            public void insertFill(MetaObject metaObject) {
                // strictInsertFill sets the value only when the entity has the field marked
                // FieldFill.INSERT and it is still null, so an explicitly set createTime is kept.
                // The value is a Long of epoch milliseconds.
                strictInsertFill(metaObject, "createTime", Long.class, System.currentTimeMillis());
            }

            @Override
            public void updateFill(MetaObject metaObject) {
                // nothing is stamped on update
            }
        };
    }

    /**
     * Runs before dynamic-datasource opens each pool: creates the folder of a SQLite file, since
     * sqlite-jdbc creates the file but not its folder. ENC() values are still decrypted as by the
     * default event.
     */
    @Bean
    public DataSourceInitEvent dataSourceInitEvent() {
        return new EncDataSourceInitEvent() {
            @Override
            public void beforeCreate(DataSourceProperty dataSourceProperty) {
                // Runs first so that an ENC() URL is decrypted before it is parsed for a file
                // path.
                super.beforeCreate(dataSourceProperty);
                // Any failure surfaces as UncheckedIOException thrown out of beforeCreate for this
                // datasource.
                createSqliteFolder(dataSourceProperty.getUrl());
            }
        };
    }

    /**
     * Works out the SQLite file path from a JDBC URL and creates its missing parent folder. It
     * keeps only jdbc:sqlite: URLs, strips the prefix and any query string, skips in-memory and
     * file: URI forms, and resolves what remains against the working directory. For example,
     * jdbc:sqlite:data/app.db?journal_mode=WAL gives data/app.db, so the folder data under the
     * working directory is created if absent.
     */
    static void createSqliteFolder(String url) {
        // A null or non-SQLite URL needs no folder.
        if (url == null || !url.startsWith(SQLITE_URL_PREFIX)) {
            return;
        }
        String file = url.substring(SQLITE_URL_PREFIX.length());
        // Parameters after '?' are not part of the path. For example, app.db?cache=shared becomes
        // app.db.
        int query = file.indexOf('?');
        if (query >= 0) {
            file = file.substring(0, query);
        }
        // An empty path or :memory: means an in-memory database with no file. file: URIs are not
        // parsed here, so their folder must already exist.
        if (file.isEmpty() || file.startsWith(":memory:") || file.startsWith("file:")) {
            return;
        }
        // A relative path is resolved against the working directory. getParent returns null only
        // for a root path.
        Path folder = Paths.get(file).toAbsolutePath().getParent();
        // An existing folder needs no work, so the log line appears only when a folder is actually
        // made.
        if (folder == null || Files.isDirectory(folder)) {
            return;
        }
        try {
            // createDirectories also makes any missing ancestors and does not fail when the
            // directory already exists.
            Files.createDirectories(folder);
            log.info("created data folder {}", folder);
        } catch (IOException e) {
            // It is wrapped unchecked because the overriding beforeCreate declares no checked
            // exception.
            throw new UncheckedIOException("cannot create data folder " + folder, e);
        }
    }
}
