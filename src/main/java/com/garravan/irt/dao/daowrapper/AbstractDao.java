package com.garravan.irt.dao.daowrapper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.apache.ibatis.session.ExecutorType;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.mybatis.spring.SqlSessionHolder;
import org.mybatis.spring.SqlSessionUtils;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Base of the DAO wrappers: holds the plain and the batch twin of one mapper and splits long
 * parameter lists so that no statement gets more than MAX_NUMBER_OF_PARAMS_IN_LIST bound values.
 */
@Slf4j
public abstract class AbstractDao<M> {

    protected static final int MAX_NUMBER_OF_PARAMS_IN_LIST = 2_000;

    private final M mapper;
    private final M batchMapper;
    /**
     * This factory is used only as the key of the transaction-bound session and to open the batch
     * session.
     */
    private final SqlSessionFactory sqlSessionFactory;

    protected AbstractDao(M mapper, M batchMapper, SqlSessionFactory sqlSessionFactory) {
        this.mapper = mapper;
        this.batchMapper = batchMapper;
        this.sqlSessionFactory = sqlSessionFactory;
    }

    /**
     * A transaction that already opened a batch session must keep using the batch mapper: MyBatis
     * refuses to switch the executor type inside one transaction.
     */
    public boolean isBatchContext() {
        Object resource = TransactionSynchronizationManager.getResource(sqlSessionFactory);
        return resource instanceof SqlSessionHolder holder && holder.getExecutorType() == ExecutorType.BATCH;
    }

    protected M getMapperWithCurrentContext() {
        return getMapperWithCurrentContext(isBatchContext());
    }

    // Once the transaction has a batch session, every statement of it goes through the batch mapper.
    protected M getMapperWithCurrentContext(boolean batchMode) {
        return batchMode || isBatchContext() ? batchMapper : mapper;
    }

    /**
     * Runs the operation once with the whole list when all lists of the statement together stay
     * within the limit (or the list is empty); otherwise on parts of the list, each small enough
     * to leave room for the values of the other lists.
     */
    protected <P> void performPartialOperation(int numberOfParams, List<P> params, Consumer<List<P>> operation) {
        performPartialOperation(numberOfParams, MAX_NUMBER_OF_PARAMS_IN_LIST, params, operation);
    }

    public static <P> void performPartialOperation(int numberOfParams, int maxNumberOfParams, List<P> params, Consumer<List<P>> operation) {
        // CollectionUtils.size treats null as 0, so a null list takes the early branch and reaches
        // the operation once as null.
        int size = CollectionUtils.size(params);
        if (numberOfParams <= maxNumberOfParams || size == 0) {
            operation.accept(params);
            return;
        }
        int otherParams = numberOfParams - size;
        // With 2,400 values in total, 1,500 of them in this list and a limit of 2,000, the other
        // lists hold 900. The part size is max(1,100, 1,000) = 1,100, giving parts of 1,100 and
        // 400. The half-limit floor keeps parts at 1,000 or more however little room the other
        // lists leave.
        int partSize = Math.max(maxNumberOfParams - otherParams, Math.max(maxNumberOfParams / 2, 1));
        for (List<P> part : ListUtils.partition(params, partSize)) {
            // ListUtils.partition returns views of the caller's list, and the copy detaches each
            // part before it is handed on.
            operation.accept(new ArrayList<>(part));
        }
    }

    /**
     * Binds a batch session to the current transaction, so every later call of this transaction
     * (through any DAO) runs in batch mode. Outside a transaction there is nothing to bind to.
     */
    public void initBatchSession() {
        SqlSession sqlSession = SqlSessionUtils.getSqlSession(sqlSessionFactory, ExecutorType.BATCH, null);
        if (!SqlSessionUtils.isSqlSessionTransactional(sqlSession, sqlSessionFactory)) {
            sqlSession.close();
            log.warn("initBatchSession called outside a transaction; no batch session bound");
        }
    }

    protected <R> List<R> applyMethodWithStringCollectionArgumentAndThatReturnList(List<String> params, Function<List<String>, List<R>> method) {
        List<R> result = new ArrayList<>();
        if (CollectionUtils.isEmpty(params)) {
            return result;
        }
        // Only this list's size counts, so splitting starts above 2,000. For example, 4,500 ids
        // run as 2,000, 2,000 and 500.
        performPartialOperation(params.size(), params, part -> result.addAll(method.apply(part)));
        return result;
    }

    protected int applyMethodWithStringCollectionArgumentAndThatReturnInt(List<String> params, Function<List<String>, Integer> method) {
        if (CollectionUtils.isEmpty(params)) {
            return 0;
        }
        // This is a one-element array so the lambda can accumulate the sum.
        int[] total = {0};
        performPartialOperation(params.size(), params, part -> total[0] += method.apply(part));
        return total[0];
    }

    protected void applyMethodWithStringCollectionArgumentAndThatReturnVoid(List<String> params, Consumer<List<String>> method) {
        if (CollectionUtils.isEmpty(params)) {
            return;
        }
        performPartialOperation(params.size(), params, method);
    }

    /**
     * paramsLimit must be at least 1. With 0, no element is taken and the outer loop never
     * advances.
     */
    protected <P> int applyMethodWithSetAndParamsLimitThatReturnInt(Set<P> params, Function<Set<P>, Integer> method, int paramsLimit) {
        if (CollectionUtils.isEmpty(params)) {
            return 0;
        }
        int total = 0;
        Iterator<P> iterator = params.iterator();
        while (iterator.hasNext()) {
            // LinkedHashSet keeps each part in the source set's iteration order.
            Set<P> part = new LinkedHashSet<>();
            while (iterator.hasNext() && part.size() < paramsLimit) {
                part.add(iterator.next());
            }
            total += method.apply(part);
        }
        return total;
    }
}
