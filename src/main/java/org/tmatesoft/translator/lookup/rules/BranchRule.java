package org.tmatesoft.translator.lookup.rules;

import com.vcs.core.model.refs.RefSymbols;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.graph.CommitRef;
import org.tmatesoft.translator.graph.RefName;
import org.tmatesoft.translator.graph.RefType;
import org.tmatesoft.translator.graph.SvnRequest;
import org.tmatesoft.translator.push.planner.BranchCandidate;
import org.tmatesoft.translator.push.planner.HintWeight;
import org.tmatesoft.translator.graph.traversal.ApplyCallback;
import org.tmatesoft.translator.graph.traversal.ApplyContext;
import org.tmatesoft.translator.graph.traversal.CommitSink;
import org.tmatesoft.translator.graph.traversal.EvalContext;
import org.tmatesoft.translator.graph.traversal.GraphContext;
import org.tmatesoft.translator.sync2.RepositoryLayout;

/**
 * Rule for contexts of depth zero. The apply phase proposes the trunk ref as a branch when the
 * {@link RepositoryLayout} maps it and registers the request's commits of kind zero through an {@link ApplyCallback};
 * the evaluate phase raises the base weight once for every owner of such a commit whose position level is below the
 * evaluated one.
 */
public class BranchRule implements Rule {

  private final RepositoryLayout context;
  /**
   * Added to the base weight once per qualifying owner. For example, two owners at lower levels
   * give BASE plus 128 plus 128.
   */
  private static final int BRANCH_FLAG = 128;

  public BranchRule(RepositoryLayout context) {this.context = context;}

  private @Nullable RefName findBranchMarker() {
    if (context.isMapped(RefSymbols.TRUNK)) {
      return RefName.of(RefSymbols.TRUNK, RefType.BRANCH);
    }
    return null;
  }

  @Override
  public void apply(ApplyContext f, SvnRequest traverseContext) {
    // Only depth-zero contexts get the trunk proposal and the callback.
    if(f.depth()!=0){
      return;
    }
    RefName marker = findBranchMarker();
    // Without a mapped trunk, neither a candidate nor a callback is registered.
    if(marker==null){
      return;
    }
    f.addCandidate(BranchCandidate.of(marker,HintWeight.BASE));
    // The callback reads the request's commits when it runs, not when it is registered, and passes
    // only kind-zero commits to the sink.
    f.addCallback(new ApplyCallback(){
      @Override
      public void run(CommitSink sink) {
        for(CommitRef name: traverseContext.commits()){
          if(name.kind()==0)
            sink.add(name);
        }
      }
    });
  }

  @Override
  public @NotNull HintWeight evaluate(EvalContext evalCtx, GraphContext view) {
    if(evalCtx.depth()!=0){
      return HintWeight.NONE;
    }
    // An owner is listed once for each kind-zero commit it owns, so an owner of two such commits
    // raises the weight twice.
    List<EvalContext> list = new ArrayList<>(2);
    for(CommitRef commit:view.view().commits()){
      if(commit.kind()!=0){
        continue;
      }
      EvalContext owner = view.ownerOf(commit);
      if(owner!=null){
        list.add(owner);
      }
    }
    HintWeight base = HintWeight.BASE;
    for(EvalContext ctx : list){
      // Only a strictly lower level counts. An owner at the same level adds nothing.
      if(ctx.position().level()<evalCtx.position().level()){
        base = base.add(BRANCH_FLAG);
      }
    }
    return base;
  }
}
